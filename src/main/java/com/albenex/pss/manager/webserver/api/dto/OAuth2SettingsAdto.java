/*
 * Exposes the OAuth2 login settings through the API. Role IDs are resolved into role summaries
 * using a caller-supplied map, group-mapping maps are flattened into lists, and the client secret
 * is never returned. A null settings object gives a DTO with every field at its default. Both
 * lists of group mappings use the nested OAuth2GroupMappingAdto. The plain mappings carry roles
 * and a supervisor flag, while the auto-provisioning mappings carry only target group identifiers.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OAuth2SettingsAdto {

    public String issuerUrl;
    public String clientId;
    public String userClaim;
    public String nameClaim;
    /**
     * On output this holds either null or the fixed marker string, never the real secret.
     */
    public String clientSecret;
    public String responseType;
    public String loginPrompt;
    public boolean logoutOAuth2;
    public boolean pkceEnabled;
    public boolean autoProvisioningEnabled;
    public String groupClaim;
    public OAuth2Settings.UserClaimMapping userClaimMapping;
    public List<String> extraScopes;
    public List<PssRoleSummaryAdto> defaultRoles;
    public List<OAuth2GroupMappingAdto> groupMappings;
    public List<OAuth2GroupMappingAdto> autoProvisioningGroupMappings;
    public boolean legacyProvisioning;

    public OAuth2SettingsAdto() {

    }

    /**
     * When oAuth2Settings is null, nothing is copied and the roles map is never read.
     */
    public OAuth2SettingsAdto(OAuth2Settings oAuth2Settings, Map<Long, PssRole> roles) {
        if (oAuth2Settings != null) {
            issuerUrl = oAuth2Settings.issuerUrl;
            clientId = oAuth2Settings.clientId;
            userClaim = oAuth2Settings.userClaim;
            userClaimMapping = oAuth2Settings.userClaimMapping;
            nameClaim = oAuth2Settings.nameClaim;
            legacyProvisioning = oAuth2Settings.legacyProvisioning;
            // A stored secret is replaced by a fixed marker string, and a missing one stays null,
            // so a client can tell whether a secret is set without seeing it.
            clientSecret = oAuth2Settings.clientSecret == null ? null : "-(noChange)-";
            responseType = oAuth2Settings.responseType;
            loginPrompt = oAuth2Settings.loginPrompt;
            logoutOAuth2 = oAuth2Settings.logoutOAuth2;
            pkceEnabled = oAuth2Settings.pkceEnabled;
            autoProvisioningEnabled = oAuth2Settings.autoProvisioningEnabled;
            groupClaim = oAuth2Settings.groupClaim;
            // The DTO holds the same list object as the settings, so changing one changes the
            // other.
            extraScopes = oAuth2Settings.extraScopes;
            // defaultRoles is always a list, possibly empty, even when the settings hold no
            // default role IDs.
            defaultRoles = roleIdsToRoles(oAuth2Settings.defaultRoles, roles);
            // groupMappings stays null when the source map is null, but becomes an empty list when
            // the source map is empty. Each entry gets an empty vmexGroupIdentifiers list.
            if (oAuth2Settings.groupMappings != null) {
                groupMappings = new ArrayList<>();
                oAuth2Settings.groupMappings.forEach((groupIdentifier, mapping) ->
                        groupMappings.add(new OAuth2GroupMappingAdto(groupIdentifier, new ArrayList<>(), mapping, roles)));
            }
            flattenAutoProvisioningGroupMappings(oAuth2Settings);
        }
    }

    /**
     * Each map entry becomes one mapping that keeps its group identifiers as given. Passing null
     * for the mapping gives supervisor false and an empty roles list.
     */
    private void flattenAutoProvisioningGroupMappings(OAuth2Settings oAuth2Settings) {
        if (oAuth2Settings.autoProvisioningGroupMappings != null) {
            autoProvisioningGroupMappings = new ArrayList<>();
            oAuth2Settings.autoProvisioningGroupMappings.forEach((groupIdentifier, vmexGroupIdentifiers) -> {
                autoProvisioningGroupMappings.add(new OAuth2GroupMappingAdto(groupIdentifier, vmexGroupIdentifiers, null, null));
            });
        }
    }

    public static class OAuth2GroupMappingAdto {
        public String groupIdentifier;
        public List<String> vmexGroupIdentifiers;
        public boolean supervisor;
        public List<PssRoleSummaryAdto> roles;

        public OAuth2GroupMappingAdto() {
        }

        /**
         * A non-null mapping needs a non-null roles map whenever it lists role IDs, because
         * roleIdsToRoles looks each one up.
         */
        public OAuth2GroupMappingAdto(String groupIdentifier, List<String> vmexGroupIdentifiers, OAuth2Settings.OAuth2MappedGroups mapping, Map<Long, PssRole> roles) {
            this.groupIdentifier = groupIdentifier;
            this.vmexGroupIdentifiers = vmexGroupIdentifiers;
            if (mapping != null) {
                supervisor = mapping.supervisor;
                this.roles = OAuth2SettingsAdto.roleIdsToRoles(mapping.roles, roles);
            } else {
                supervisor = false;
                this.roles = new ArrayList<>();
            }
        }
    }

    /**
     * Role IDs with no entry in the map are dropped silently, and the input order is kept. For
     * example, IDs [1, 2, 3] with a map holding only 1 and 3 give two summaries, for 1 and then 3.
     * A null ID list gives an empty list, never null.
     */
    private static List<PssRoleSummaryAdto> roleIdsToRoles(List<Long> roleIds, Map<Long, PssRole> roles) {
        ArrayList<PssRoleSummaryAdto> result = new ArrayList<>();
        if (roleIds != null) {
            roleIds.forEach(roleId -> {
                PssRole role = roles.get(roleId);
                if (role != null) {
                    result.add(new PssRoleSummaryAdto(role));
                }
            });
        }
        return result;
    }

}
