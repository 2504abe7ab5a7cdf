package com.albenex.pss.manager.json;

/**
 * What a device's charger reports: not known, charging, or done.
 */
public enum ChargerStatus {
    unknown,
    charge,
    done
}
