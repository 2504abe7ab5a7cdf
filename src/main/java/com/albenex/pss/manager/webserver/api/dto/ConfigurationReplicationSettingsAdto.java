package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Settings;

/**
 * Web API JSON for what a site replicates from the central server. Device profiles stand for the
 * device, Wi-Fi and vehicle network profiles together, and deletion policies for all five kinds.
 */
public class ConfigurationReplicationSettingsAdto extends BaseSettingsAdto {

    public boolean replicateKeys;
    public boolean replicateRoles;
    public boolean replicateUsers;
    public boolean replicateDeviceProfiles;
    public boolean replicateDeletionPolicies;
    public boolean replicateUserDefinedFields;
    public boolean replicateSynchroniseClocks;
    public boolean replicateDeviceImages;

    public ConfigurationReplicationSettingsAdto() {
    }

    public ConfigurationReplicationSettingsAdto(Settings settings, boolean readOnly) {
        super(settings, readOnly);
        this.replicateKeys = settings.getVdsShareKeyConfiguration();
        this.replicateRoles = settings.getVdsReplicateRoles();
        this.replicateUsers = settings.getVdsReplicateUsers();
        this.replicateDeviceProfiles = settings.getVdsReplicateDeviceProfiles();
        this.replicateDeletionPolicies = settings.getVdsReplicateVideoDeletionPolicies();
        this.replicateUserDefinedFields = settings.getVdsReplicateUserDefinedFields();
        this.replicateSynchroniseClocks = settings.getVdsSynchroniseSiteClocks();
        this.replicateDeviceImages = settings.getVdsReplicateDeviceImages();
    }
}
