/*
 * Carries the four companion app setting fields on top of the common settings data from
 * BaseSettingsAdto. The constructor copies them out of a CompanionAppSettings, and the resource's
 * PUT copies them back into a new one. The PUT rejects a negative companion app interval.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.CompanionAppSettings;
import com.albenex.pss.manager.model.Settings;

public class CompanionAppSettingsAdto extends BaseSettingsAdto {

    public double companionAppUpdateInterval;
    public double deviceUpdateInterval;
    public boolean companionAppUseSsl;
    public CompanionAppSettings.CompanionAppAuthMode companionAppAuthMode;

    public CompanionAppSettingsAdto(Settings settings, boolean readOnly, CompanionAppSettings companionAppSettings) {
        super(settings, readOnly);
        this.companionAppUpdateInterval = companionAppSettings.companionAppUpdateInterval;
        this.deviceUpdateInterval = companionAppSettings.deviceUpdateInterval;
        this.companionAppUseSsl = companionAppSettings.companionAppUseSsl;
        this.companionAppAuthMode = companionAppSettings.companionAppAuthMode;
    }

}
