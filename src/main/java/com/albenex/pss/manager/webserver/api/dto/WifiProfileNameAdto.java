package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.WifiProfile;

/**
 * Web API JSON naming a Wi-Fi profile by id and name.
 */
public class WifiProfileNameAdto {

    public long id;
    public String name;

    public WifiProfileNameAdto() {
    }

    public WifiProfileNameAdto(WifiProfile profile) {
        this.id = profile.getId();
        this.name = profile.getName();
    }
}
