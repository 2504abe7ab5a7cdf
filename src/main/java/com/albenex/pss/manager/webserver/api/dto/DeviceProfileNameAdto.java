package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfile;

/**
 * Web API JSON naming a device profile by id and name.
 */
public class DeviceProfileNameAdto {

    public long id;
    public String name;

    public DeviceProfileNameAdto() {
    }

    public DeviceProfileNameAdto(DeviceProfile profile) {
        this.id = profile.getId();
        this.name = profile.getName();
    }

    /** Null for a null profile. */
    public static DeviceProfileNameAdto fromProfile(DeviceProfile profile) {
        return profile == null ? null : new DeviceProfileNameAdto(profile);
    }
}
