package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class WifiProfileNameAdto {
    public WifiProfileNameAdto() {
    }
    public WifiProfileNameAdto(com.albenex.pss.manager.model.WifiProfile p0) {
    }
}
