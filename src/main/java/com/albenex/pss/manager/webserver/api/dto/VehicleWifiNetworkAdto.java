package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class VehicleWifiNetworkAdto {
    public H3T.VehicleWifiNetworkAdto_ssid ssid;
    public H3T.VehicleWifiNetworkAdto_keyText keyText;
    public H3T.VehicleWifiNetworkAdto_isHidden isHidden;
    public VehicleWifiNetworkAdto() {
    }
    public VehicleWifiNetworkAdto(com.albenex.pss.manager.model.VehicleWifiNetwork p0, boolean p1) {
    }
}
