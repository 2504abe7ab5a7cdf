package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Web API JSON for the choices offered when provisioning a device's eSIM: the WiFi profiles
 * suitable for provisioning, and the default profile if it is one of them.
 */
@Schema(description = "Options for provisioning a device's eSIM.")
public class ProvisionESimOptionsAdto {

    @ArraySchema(schema = @Schema(implementation = WifiProfileNameAdto.class,
            description = "WiFi profiles that can be used to provision the eSIM."))
    public List<WifiProfileNameAdto> wifiProfiles;

    @Schema(description = "Profile to select by default; null if the default profile is not suitable.")
    public WifiProfileNameAdto defaultWifiProfile;

    public ProvisionESimOptionsAdto() {
    }

    public static ProvisionESimOptionsAdto of(List<WifiProfileNameAdto> wifiProfiles, WifiProfileNameAdto defaultWifiProfile) {
        ProvisionESimOptionsAdto result = new ProvisionESimOptionsAdto();
        result.wifiProfiles = wifiProfiles;
        result.defaultWifiProfile = defaultWifiProfile;
        return result;
    }
}
