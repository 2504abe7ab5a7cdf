package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VehicleWifiNetwork;

/**
 * Web API JSON for a Wi-Fi network of a vehicle network profile. Without the password, a set key
 * is shown as the "no change" marker.
 */
public class VehicleWifiNetworkAdto extends WifiNetworkAdtoBase {

    public VehicleWifiNetworkAdto() {
        super();
    }

    public VehicleWifiNetworkAdto(VehicleWifiNetwork network, boolean includePassword) {
        super(network.getSsid(), network.isHidden(), network.getKeyText(), includePassword);
    }
}
