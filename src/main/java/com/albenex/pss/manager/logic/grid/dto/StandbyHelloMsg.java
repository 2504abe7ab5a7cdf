package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by a standby node when it connects to the active node: the id and primary flag it has
 * stored (none on its first connection), its public host name and its software version.
 */
public class StandbyHelloMsg {
    /** The standby's id as stored by a standby master; null when it has none yet. */
    public Long masterId;
    /** The standby's id as stored by a standby core; null when it has none yet. */
    public Long coreId;
    public boolean primary;
    public String name;
    public String version;

    @Override
    public String toString() {
        return "StandbyHelloMsg [masterId=" + masterId + ", coreId=" + coreId + ", primary=" + primary + ", name=" + name
                + ", version=" + version + "]";
    }
}
