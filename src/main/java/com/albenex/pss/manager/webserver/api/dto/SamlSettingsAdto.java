/*
 * Copies a SamlSettings model into an API object, storing the metadata and metadata URL as
 * idpMetadata and idpMetadataUrl. The group-mapping map is turned into a list of OAuth2
 * group-mapping entries. The no-argument constructor leaves every field at its default.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.SamlSettings;

import java.util.ArrayList;
import java.util.List;

public class SamlSettingsAdto {

    public SamlSettings.ConfigurationType configurationType;
    public String idpMetadata;
    public String idpMetadataUrl;
    public OAuth2Settings.UserClaimMapping userClaimMapping;
    public boolean autoProvisioningEnabled;
    public List<OAuth2SettingsAdto.OAuth2GroupMappingAdto> autoProvisioningGroupMappings;
    public String groupClaim;

    public SamlSettingsAdto() {}

    public SamlSettingsAdto(SamlSettings samlSettings){
        this.configurationType = samlSettings.configurationType;
        this.idpMetadata = samlSettings.metadata;
        this.idpMetadataUrl = samlSettings.metadataUrl;
        this.userClaimMapping = samlSettings.userClaimMapping;
        this.autoProvisioningEnabled = samlSettings.autoProvisioningEnabled;
        flattenAutoProvisioningGroupMappings(samlSettings);
        this.groupClaim = samlSettings.groupClaim;
    }

    /**
     * Each map key and its value become one OAuth2GroupMappingAdto, with the last two constructor
     * arguments null. A null map leaves the list null, and an empty map gives an empty list. List
     * order follows the map's forEach order.
     */
    private void flattenAutoProvisioningGroupMappings(SamlSettings settings) {
        if (settings.autoProvisioningGroupMappings != null) {
            this.autoProvisioningGroupMappings = new ArrayList<>();
            settings.autoProvisioningGroupMappings
                    .forEach((groupIdentifier, vmexGroupIdentifiers) -> autoProvisioningGroupMappings.add(
                            new OAuth2SettingsAdto.OAuth2GroupMappingAdto(groupIdentifier, vmexGroupIdentifiers, null, null)
                    ));
        }
    }
}
