package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class DeviceFieldPermGroupAdto {
    public DeviceFieldPermGroupAdto() {
    }
    public DeviceFieldPermGroupAdto(com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup p0) {
    }
}
