package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import java.util.Collection;

/**
 * Web API JSON for the defaults of anonymous share links: the e-mail, the expiry time and the
 * field groups the recipient may see.
 */
public class SharingPolicySettingsAdto extends BaseSettingsAdto {

    public String defaultAnonEmail;
    public int defaultAnonExpiryTime;
    public Collection<CustomField.FieldPermGroup> defaultAnonPermissions;

    public SharingPolicySettingsAdto() {
    }

    public SharingPolicySettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        this.defaultAnonEmail = settings.getDefaultAnonymousLinkEmail();
        this.defaultAnonExpiryTime = settings.getDefaultAnonymousLinkExpiryTime();
        CustomField.CustomFieldGroupPermissionSet permissions = settings.getCustomFieldGroupPermissionSet();
        this.defaultAnonPermissions = permissions.getPermGroups();
    }
}
