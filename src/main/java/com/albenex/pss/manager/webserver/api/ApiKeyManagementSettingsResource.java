/*
 * Serves the REST endpoints for managing API keys and the bearer-token settings. Listing and
 * option endpoints read inside a read-only context, while create and update run in a writable
 * context that must be committed before the change persists. Creating a key validates the
 * requested key role and optional system role, saves the key, writes an audit entry and returns
 * the key with any generated secret; the passcode endpoint reuses that path. Key updates and
 * settings changes notify listeners through fireConfigurationChanged. Settings updates are
 * validated and converted by sanitizeSettingsFromDto before they are stored, and the stored result
 * is read back and returned.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditContext;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.AuditTemplateTypeWithArgs;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyAdto;
import com.albenex.pss.manager.webserver.api.dto.ApiKeyOptionsAdto;
import com.albenex.pss.manager.webserver.api.dto.ApiKeySettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleSummaryAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.ApiKeyUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

@PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_VIEW)
@Controller
public class ApiKeyManagementSettingsResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();


    /**
     * Writes the audit entry for a created key; key updates are audited through auditLogic
     * instead.
     */
    private final AuditLogger auditLogger;

    public ApiKeyManagementSettingsResource(AuditLogger auditLogger, PssResourceContext resourceContext) {
        super(resourceContext);

        this.auditLogger = auditLogger;
    }

    @GET
    @Path("/key-roles")
    public List<String> getApiKeyRoles() {
        // Returns every ApiKeyRole constant by name in declaration order, including the two agent
        // roles that createApiKey refuses.
        List<String> keyRoles = new ArrayList<>();

        for (ApiKeyRole keyRole : ApiKeyRole.values()) {
            keyRoles.add(keyRole.name());
        }

        return keyRoles;
    }


    @GET
    public List<ApiKeyAdto> getApiKeyList(
            @QueryParam("text")
            @Description("Only find the api keys which contain the text in their name or the api key")
            String text,
            @QueryParam("apiKeyRole")
            @Description("Only find the api key with api key role matching this apiKeyRole")
            String apiKeyRole
    ) {
        // Try-with-resources closes the read-only context whether the method returns or throws,
        // including on the unknown-role error below.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<ApiKeyAdto> apiKeys = new ArrayList<>();
            // An empty role filter means no role restriction, but a non-empty name that is not an
            // ApiKeyRole is rejected as an unknown key role.
            ApiKeyRole apiKeyRoleTmp;
            try {
                apiKeyRoleTmp = StringUtil.isEmpty(apiKeyRole) ? null : ApiKeyRole.valueOf(apiKeyRole);
            } catch (IllegalArgumentException e) {
                throw new PssWebApplicationException("errorApiKeyRoleDoesNotExist");
            }
            // A null text and a null role are passed on unchanged, so filterByTextOrApiRole
            // decides how an absent filter behaves.
            for (ApiKey apiKey : ctxt.db.apiKeys.filterByTextOrApiRole(text, apiKeyRoleTmp)) {
                apiKeys.add(new ApiKeyAdto(apiKey));
            }
            return apiKeys;
        }
    }

    @GET
    @Path("/options")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyOptionsAdto getApiKeyRolesAndRoles() {
        // Supplies the choices for the create form: the names of all key roles and the names of
        // all system roles, the latter read in a read-only context.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ApiKeyOptionsAdto adto = new ApiKeyOptionsAdto();

            adto.apiKeyRoles = new ArrayList<>();
            for (ApiKeyRole apiKeyRole : ApiKeyRole.values()) {
                adto.apiKeyRoles.add(apiKeyRole.name());
            }

            adto.roles = ctxt.db.pssRoles.getPssRoles().stream().map(PssRole::getName).toList();

            return adto;
        }
    }

    @POST
    @Path("/create")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyAdto createApiKey(ApiKeyAdto adto) {
        if (adto == null) {
            throw noData();
        }

        // An empty role name fails here with a different message from an unknown one, so the
        // client can tell the two cases apart.
        if (StringUtil.isEmpty(adto.apiKeyRole)) {
            throw new PssWebApplicationException("errorApiKeyRoleNotChosen");
        }

        ApiKeyRole apiKeyRole = null;
        try {
            // An unknown role name leaves apiKeyRole null and is rejected below
            apiKeyRole = ApiKeyRole.valueOf(adto.apiKeyRole);
        } catch (Throwable ignored) {
        }

        // The two agent roles are refused with the same message as unknown names, so keys with
        // those roles cannot be made through this endpoint; the rejected name is logged.
        if (apiKeyRole == null || apiKeyRole == ApiKeyRole.BAS_AGENT || apiKeyRole == ApiKeyRole.BAS_AGENT_BOOTSTRAP) {
            LOG.info("Attempt to create ApiKey with invalid api key role : %s", adto.apiKeyRole);
            throw new PssWebApplicationException("errorApiKeyRoleDoesNotExist");
        }

        // Validation below runs inside a writable context, and any exception thrown before
        // ctxt.commit() skips the commit.
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // Ensure key is not already in use
            ApiKey key = StringUtil.isEmpty(adto.key) ? null : ctxt.db.apiKeys.findByKey(adto.key);
            // An empty requested key skips the lookup, so uniqueness is only checked for a key
            // value the client supplies.
            if (key != null) {
                throw new PssWebApplicationException("errorKeyAlreadyExists");
            }

            PssRole role = null;
            // The role name is only looked up for USES_SYSTEM_ROLE keys; with any other key role
            // adto.role is ignored and role stays null, so a request naming role Admin still saves
            // a key without a system role.
            if (StringUtil.isNotEmpty(adto.role) && apiKeyRole == ApiKeyRole.USES_SYSTEM_ROLE) {
                // Will return null if role does not exist
                role = ctxt.db.pssRoles.find(adto.role);
                if (role == null) {
                    throw new PssWebApplicationException("errorRoleDoesNotExist");
                }
            }


            // A USES_SYSTEM_ROLE key with an empty role name reaches here with role null and is
            // refused, which keeps getAuditContextForCreate from reading the name of a missing
            // role.
            if (apiKeyRole == ApiKeyRole.USES_SYSTEM_ROLE && role == null) {
                throw new PssWebApplicationException("errorUsesSystemWithoutRole");
            }

            // Empty key and secret values go to the ApiKey constructor unchanged; the response
            // below reads the key and secret back from the built object rather than from the
            // request.
            key = new ApiKey(adto.name, apiKeyRole, role, adto.key, adto.secret, adto.auditNominated, adto.securityToken);

            ctxt.db.apiKeys.save(key);


            // The audit entry is logged inside the same context as the save, before the commit.
            auditLogger.log(getAuditContextForCreate(key));

            // The auto-generated secret is only sent back in this response
            ApiKeyAdto response = new ApiKeyAdto();
            response.key = key.getKey();
            if (StringUtil.isEmpty(adto.secret)) {
                response.autoGeneratedSecret = key.getSecret();
            }
            ctxt.commit();
            return response;
        }
    }

    /**
     * Chooses the with-expiry audit template when the key has an expiry date and appends that
     * date's toString as a third argument. The second argument is the key role name, or the system
     * role's name for USES_SYSTEM_ROLE, so a system-role key named X under role Admin gives the
     * args [X, Admin].
     */
    private AuditContext getAuditContextForCreate(ApiKey key) {
        AuditEntryBuilder auditEntryBuilder = new AuditEntryBuilder().withAuditSession(getAuditSession());
        Date expiry = key.getExpiryTimeStamp();
        AuditTemplateType type = expiry != null ? AuditTemplateType.API_KEY_ADD_CREATED_WITH_EXPIRY : AuditTemplateType.API_KEY_ADD_CREATED;

        ArrayList<Object> args = new ArrayList<>();
        args.add(key.getName());
        args.add(key.getKeyRole() != ApiKeyRole.USES_SYSTEM_ROLE ? key.getKeyRole().name(): key.getRole().getName());
        if (expiry != null) {
            args.add(expiry.toString());
        }

        return new AuditContext(auditEntryBuilder,
            new AuditTemplateTypeWithArgs(type, args));
    }

    @PUT
    @Path("/update")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public void updateApiKey(ApiKeyAdto adto) {
        if (adto == null) {
            throw noData();
        }

        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {

            // The key is found by its key value only, and auditNominated is the only other request
            // field this method uses.
            ApiKey key = ctxt.db.apiKeys.findByKey(adto.key);

            if (key == null) {
                throw new PssWebApplicationException("errorKeyDoesNotExist");
            }

            // The clone is taken before setAudit so that auditDifference compares the old state
            // with the new one; cloning after the change would show no difference.
            ApiKey copy = gsonClone(key);
            key.setAudit(adto.auditNominated);

            getLogic().auditLogic().auditDifference(copy, key, getAuditSession());

            // Does not change api key value

            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.apiKeyUpdated = true;
            changes.updatedApiKey = key;

            // fireConfigurationChanged is registered to run on commit, so listeners are told only
            // once the new audit flag is stored.
            ctxt.onCommit(
                    () -> getLogic().fireConfigurationChanged(changes)
            );

            ctxt.commit();
        }
    }

    @POST
    @Path("/create-passcode")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public ApiKeyUtil.ApiKeyPasscodeAdto createApiKeyPasscode(ApiKeyAdto adto) {
        // createApiKey has already committed the new key when the passcode is built, so a failure
        // here throws badRequest while the key stays saved.
        ApiKeyAdto keyAdto = createApiKey(adto);
        try {
            return ApiKeyUtil.passcodeFromApiKey(keyAdto);
        } catch (Throwable t) {
            LOG.error(t, "Error generating passcode data");
            throw badRequest("Error generating passcode");
        }
    }


    @POST
    @Path("/delete")
    @PssPermissionRequired(PssPermission.API_KEY_MANAGEMENT_EDIT)
    public void deleteApiKey(ApiKeyAdto adto) {
        if (adto == null) {
            throw noData();
        }

        // Deletion is delegated to deviceLogic, which receives only the key value and the caller's
        // audit session.
        getLogic().deviceLogic().deleteApiKey(adto.key, getAuditSession());
    }

    @GET
    @Path("/settings")
    @PssPermissionRequired(PssPermission.API_KEY_BEARER_SETTINGS_VIEW)
    public ApiKeySettingsAdto getSettings() {
        // Roles are gathered by id in a read-only context that closes before the locked settings
        // read and are then handed to the DTO.
        Map<Long, PssRole> roles = new HashMap<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            ctxt.db.pssRoles.getPssRoles().forEach(
                    g -> roles.put(g.getId(), g)
            );
        }

        // Callers who may view but not edit get the same data, flagged as read-only.
        boolean readOnly = !hasPermission(PssPermission.API_KEY_BEARER_SETTINGS_EDIT);
        return SettingsResource.withLocked(this, s -> new ApiKeySettingsAdto(s, readOnly, s.getApiKeySettings(), roles));
    }

    @PUT
    @Path("/settings")
    @PssPermissionRequired(PssPermission.API_KEY_BEARER_SETTINGS_EDIT)
    public ApiKeySettingsAdto updateSettings(ApiKeySettingsAdto adto) {
        if (adto == null) {
            throw noData();
        }

        // Conversion and validation run inside the update callback, so an invalid DTO throws
        // before updateApiKeySettings is called.
        SettingsResource.updateSettings(this, adto, settings -> settings.updateApiKeySettings(sanitizeSettingsFromDto(adto)));

        // The saved settings are read back to build the response, and listeners are notified only
        // when bearer authentication is enabled after the update; turning it off fires no
        // configuration change.
        ApiKeySettingsAdto settings = getSettings();
        if (settings.bearerAuthenticationEnabled) {
            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.apiKeySettingsChanged = true;
            getLogic().fireConfigurationChanged(changes);
        }

        return settings;
    }

    private ApiKeySettings sanitizeSettingsFromDto(ApiKeySettingsAdto adto) {
        ApiKeySettings settings = new ApiKeySettings();

        // The checks below run only when bearer authentication is being enabled; a disabled DTO is
        // stored without them.
        if (adto.bearerAuthenticationEnabled) {
            if (StringUtil.isEmpty(adto.tokenIntrospectionEndpoint)) {
                throw new PssWebApplicationException("settingsApiKeyIntrospectionEndpointRequired");
            }

            try {
                // Only URI syntax is checked, so a relative reference such as a bare path is
                // accepted.
                new URI(adto.tokenIntrospectionEndpoint);
            } catch (URISyntaxException e) {
                throw new PssWebApplicationException("settingsApiKeyInvalidIntrospectionEndpoint");
            }

            if (adto.scopeMappings == null || adto.scopeMappings.isEmpty()) {
                throw new PssWebApplicationException("settingsApiKeyScopeMappingsRequired");
            }

            for (ApiKeySettingsAdto.ApiKeyScopeMappingAdto mapping : adto.scopeMappings) {
                if (mapping == null || StringUtil.isEmpty(mapping.scope)) {
                    throw new PssWebApplicationException("settingsApiKeyInvalidScopeMapping");
                }

                if (mapping.roles == null || mapping.roles.isEmpty()) {
                    throw new PssWebApplicationException("settingsApiKeyScopeMappingRolesMissing");
                }

                for (PssRoleSummaryAdto role : mapping.roles) {
                    if (role.id == null) {
                        throw new PssWebApplicationException("settingsApiKeyInvalidScopeMappingRole");
                    }
                }
            }
        }

        settings.bearerAuthenticationEnabled = adto.bearerAuthenticationEnabled;
        // The endpoint is copied even when bearer authentication is off, so a disabled setting may
        // keep an empty or unparsable value.
        settings.tokenIntrospectionEndpoint = adto.tokenIntrospectionEndpoint;

        // A null mapping list leaves settings.scopeMappings at the ApiKeySettings default, while a
        // non-null list, even an empty one, replaces it with a new map.
        if (adto.scopeMappings != null) {
            settings.scopeMappings = new HashMap<>();
            adto.scopeMappings.forEach(
                    mapping -> {
                        // When authentication is disabled the entries were never validated, so
                        // invalid ones are dropped here without error: scope read with role ids 3
                        // and null is stored as read to [3], and a mapping whose ids are all null
                        // is left out. A repeated scope keeps its last stored entry.
                        if (mapping != null && StringUtil.isNotEmpty(mapping.scope) && mapping.roles != null && !mapping.roles.isEmpty()) {
                            List<Long> roles = new ArrayList<>();

                            mapping.roles.forEach(
                                    role -> {
                                        if (role.id != null) {
                                            roles.add(role.id);
                                        }
                                    }
                            );

                            if (!roles.isEmpty()) {
                                settings.scopeMappings.put(mapping.scope, roles);
                            }
                        }
                    }
            );
        }

        return settings;
    }
}
