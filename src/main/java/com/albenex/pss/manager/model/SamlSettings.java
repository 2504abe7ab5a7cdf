/*
 * Holds SAML sign-in settings as public fields: where the provider metadata comes from, which
 * claim identifies a user, and how auto-provisioned users map to groups.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SamlSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Chooses whether metadataUrl or the inline metadata field supplies the provider metadata.
     */
    public enum ConfigurationType {
        METADATA_URL,
        METADATA_XML
    }

    public ConfigurationType configurationType;
    public String metadataUrl;
    public String metadata;

    /**
     * Users are matched by username unless this is set otherwise.
     */
    public OAuth2Settings.UserClaimMapping userClaimMapping = OAuth2Settings.UserClaimMapping.USERNAME;

    public boolean autoProvisioningEnabled;
    public Map<String, List<String>> autoProvisioningGroupMappings;
    public String groupClaim;

    @Override
    public boolean equals(Object o) {
        // The type pattern makes null or any non-SamlSettings object return false.
        if (o instanceof SamlSettings that) {
            return autoProvisioningEnabled == that.autoProvisioningEnabled
                    && Objects.equals(metadataUrl, that.metadataUrl)
                    && Objects.equals(metadata, that.metadata)
                    && userClaimMapping == that.userClaimMapping
                    && Objects.equals(autoProvisioningGroupMappings, that.autoProvisioningGroupMappings)
                    && Objects.equals(groupClaim, that.groupClaim);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances share a hash.
        return Objects.hash(metadataUrl, metadata, userClaimMapping, autoProvisioningEnabled,
                autoProvisioningGroupMappings, groupClaim);
    }
}
