package com.albenex.pss.manager.logic.grid.dto;

/**
 * The active node's answer to a standby's hello: the id and primary flag the standby is to store,
 * whether the grid is licensed, and the authorisation header the active node's requests carry.
 */
public class StandbyAcceptMsg {
    public boolean licensed;
    public long id;
    public boolean primary;
    public String activeAuthHeader;

    @Override
    public String toString() {
        return "StandbyAcceptMsg [licensed=" + licensed + ", id=" + id + ", primary=" + primary + ", activeAuthHeader="
                + (activeAuthHeader != null ? "present" : "none") + "]";
    }
}
