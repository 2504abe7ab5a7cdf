package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The signal below which a device leaves a wifi network: whether the threshold is used, the level
 * in dBm and how long (seconds) the signal must stay below it.
 */
public class WifiSignalThreshold implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;
    public int dbm;
    public int timeS;

    public WifiSignalThreshold(boolean enabled, int dbm, int timeS) {
        this.enabled = enabled;
        this.dbm = dbm;
        this.timeS = timeS;
    }
}
