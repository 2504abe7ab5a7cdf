package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Web API JSON for the bearer token settings of API keys: the token introspection endpoint and
 * which roles each token scope grants.
 */
public class ApiKeySettingsAdto extends BaseSettingsAdto {

    /** The roles one scope of a bearer token grants. */
    public static class ApiKeyScopeMappingAdto {
        public String scope;
        public List<PssRoleSummaryAdto> roles;

        public ApiKeyScopeMappingAdto() {
        }

        public ApiKeyScopeMappingAdto(String scope, List<PssRoleSummaryAdto> roles) {
            this.scope = scope;
            this.roles = roles;
        }
    }

    public boolean bearerAuthenticationEnabled;
    public String tokenIntrospectionEndpoint;
    public List<ApiKeyScopeMappingAdto> scopeMappings;

    public ApiKeySettingsAdto() {
    }

    /**
     * @param roles the roles by id; mapped role ids that are not in it (deleted roles) are left out
     */
    public ApiKeySettingsAdto(Settings settings, boolean readOnly, ApiKeySettings apiKeySettings, Map<Long, PssRole> roles) {
        super(settings, readOnly);
        this.scopeMappings = new ArrayList<>();
        if (apiKeySettings == null) {
            return;
        }
        this.bearerAuthenticationEnabled = apiKeySettings.bearerAuthenticationEnabled;
        this.tokenIntrospectionEndpoint = apiKeySettings.tokenIntrospectionEndpoint;
        if (apiKeySettings.scopeMappings != null) {
            apiKeySettings.scopeMappings.forEach((scope, roleIds) -> {
                List<PssRoleSummaryAdto> mapped = new ArrayList<>();
                for (Long roleId : roleIds) {
                    PssRole role = roles.get(roleId);
                    if (role != null) {
                        mapped.add(new PssRoleSummaryAdto(role));
                    }
                }
                scopeMappings.add(new ApiKeyScopeMappingAdto(scope, mapped));
            });
        }
    }
}
