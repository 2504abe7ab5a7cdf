package com.albenex.pss.manager.logic.ccvault.request;

/**
 * The battery state reported with an upload request.
 */
public class Battery {
    public Long chargePercent;
    public Boolean charging;
    public Boolean full;
    public String powerSource;

    public Battery() {
    }
}
