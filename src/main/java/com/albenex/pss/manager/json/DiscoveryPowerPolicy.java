package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Whether the device turns wifi on for discovery.
 */
public class DiscoveryPowerPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;
}
