package com.albenex.pss.manager.webserver.api.dto;

// H3STUB
public class CustomFieldAdto {
    public H3T.CustomFieldAdto_name name;
    public H3T.CustomFieldAdto_value value;
    public H3T.CustomFieldAdto_displayName displayName;
    public H3T.CustomFieldAdto_mandatory mandatory;
    public H3T.CustomFieldAdto_canRead canRead;
    public H3T.CustomFieldAdto_fieldType fieldType;
    public CustomFieldAdto() {
    }
}
