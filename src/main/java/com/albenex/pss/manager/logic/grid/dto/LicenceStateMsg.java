package com.albenex.pss.manager.logic.grid.dto;

/**
 * Sent by the active core when its licence state changes; a worker applies the licence state it
 * carries, a standby re-reads the licence.
 */
public class LicenceStateMsg {
    public WorkerLicenceState licence;

    public LicenceStateMsg() {
    }

    public LicenceStateMsg(WorkerLicenceState licence) {
        this.licence = licence;
    }
}
