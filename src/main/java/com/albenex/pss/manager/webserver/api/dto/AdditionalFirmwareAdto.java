package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class AdditionalFirmwareAdto {
    public H3T.AdditionalFirmwareAdto_version version;
    public H3T.AdditionalFirmwareAdto_type type;
    public AdditionalFirmwareAdto() {
    }
}
