package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * The device's wireless power policy for each power state: on a charger, on a charger in a dock,
 * and on battery.
 */
public class WirelessPowerPolicies implements Serializable {
    private static final long serialVersionUID = 1L;

    public WirelessPowerPolicy chargerPresent;
    public WirelessPowerPolicy chargerPresentDocked;
    public WirelessPowerPolicy chargerNotPresent;
}
