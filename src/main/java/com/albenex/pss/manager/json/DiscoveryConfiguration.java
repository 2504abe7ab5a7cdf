package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Whether the device announces itself for discovery on its networks.
 */
public class DiscoveryConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean enabled;

    public static DiscoveryConfiguration disabled() {
        return new DiscoveryConfiguration();
    }
}
