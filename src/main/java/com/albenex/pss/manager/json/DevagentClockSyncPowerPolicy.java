package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Whether the device turns wifi on to sync its clock, and how old (seconds) the last sync may get.
 */
public class DevagentClockSyncPowerPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;
    public int maxAgeSecs;
}
