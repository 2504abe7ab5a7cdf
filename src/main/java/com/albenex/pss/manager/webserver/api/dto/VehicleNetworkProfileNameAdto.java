package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VehicleNetworkProfile;

/**
 * Web API JSON naming a vehicle network profile by id and name.
 */
public class VehicleNetworkProfileNameAdto {

    public long id;
    public String name;

    public VehicleNetworkProfileNameAdto() {
    }

    public VehicleNetworkProfileNameAdto(VehicleNetworkProfile profile) {
        this.id = profile.getId();
        this.name = profile.getName();
    }
}
