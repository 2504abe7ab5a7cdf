package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.Basestation;

/**
 * The live view of a remote base station (the basestation of a site): the entity as last loaded
 * and whether its estate information currently comes from a site other than its own (a site that
 * reported devices or dock controllers seen there).
 */
public class BasestationController {

    private volatile Basestation basestation;
    private volatile boolean replicatedByAnotherSite;

    public BasestationController(Basestation basestation) {
        this.basestation = basestation;
    }

    public Basestation getBasestation() {
        return basestation;
    }

    void setBasestation(Basestation basestation) {
        this.basestation = basestation;
    }

    public boolean infoReplicatedByAnotherSite() {
        return replicatedByAnotherSite;
    }

    void setReplicatedByAnotherSite(boolean replicatedByAnotherSite) {
        this.replicatedByAnotherSite = replicatedByAnotherSite;
    }

    @Override
    public String toString() {
        return "BasestationController[" + basestation + "]";
    }
}
