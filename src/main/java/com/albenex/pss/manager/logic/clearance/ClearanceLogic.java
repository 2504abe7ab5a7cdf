package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

/**
 * The logic object of the licensed Clearance export feature. Callers only create it when the
 * feature is licensed and shut it down on quit; it holds no threads or connections of its own.
 */
public class ClearanceLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    public ClearanceLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void shutdown() {
        LOG.info("Shutting down ClearanceLogic");
    }
}
