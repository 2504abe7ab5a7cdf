package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.util.StringUtil;

/**
 * Web API JSON for the device security settings: the administrator password of in-vehicle
 * devices. A set password is never sent out; the caller gets the placeholder it may send back
 * unchanged.
 */
public class DeviceSecurityAdto extends BaseSettingsAdto {

    public String adminPassword;

    public DeviceSecurityAdto() {
    }

    /**
     * @param passwordPlaceholder what stands for a set password
     */
    public DeviceSecurityAdto(Settings settings, boolean readOnly, String passwordPlaceholder) {
        super(settings, readOnly);
        this.adminPassword = StringUtil.isEmpty(settings.getDeviceSecurityAdminPasswordEncrypted()) ? null : passwordPlaceholder;
    }
}
