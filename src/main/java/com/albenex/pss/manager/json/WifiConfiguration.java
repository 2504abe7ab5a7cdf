package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The wifi configuration sent to a device: its interfaces and the networks it may use.
 */
public class WifiConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<WifiInterfaceEnable> interfaces;
    public List<WifiESS> networks;

    /** Every interface off, no networks. */
    public static WifiConfiguration disabled() {
        WifiConfiguration config = new WifiConfiguration();
        config.interfaces = Collections.singletonList(new WifiInterfaceEnable(null, false, null));
        config.networks = Collections.emptyList();
        return config;
    }
}
