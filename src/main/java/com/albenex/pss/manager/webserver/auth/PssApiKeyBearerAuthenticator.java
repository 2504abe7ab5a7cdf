/*
 * Authenticates web API requests that carry an OAuth 2.0 bearer token. It sends the token to a
 * configured introspection endpoint and maps the scopes that come back to roles. A cache from
 * scope name to roles is built from the API key settings at construction and rebuilt when roles or
 * API key settings change; it is guarded by cacheLock and read by authenticate. On success it
 * records an audit user for the token's client ID, optionally for an impersonated user, runs the
 * callback with a subject built from the roles, and returns the login result. Every other outcome,
 * including any thrown error, ends in a 401 with a Bearer challenge.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.ApiKeySettings;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.util.Log;
import com.google.common.collect.Maps;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenIntrospectionErrorResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionRequest;
import com.nimbusds.oauth2.sdk.TokenIntrospectionResponse;
import com.nimbusds.oauth2.sdk.TokenIntrospectionSuccessResponse;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jetty.http.HttpHeader;

public class PssApiKeyBearerAuthenticator extends PssApiKeyAuthenticator
        implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();

    /**
     * Maps a scope name to the roles it grants. It is filled only while bearer authentication is
     * enabled and the feature is licensed; otherwise it stays empty so that no scope matches.
     */
    private final Map<String, List<PssRole>> rolesCache = new HashMap<>();
    private final Object cacheLock = new Object();

    /**
     * Private so that instances come only from create, which registers the listener; the cache is
     * filled here first, so it is ready before any change notification.
     */
    private PssApiKeyBearerAuthenticator(String realm, Logic logic) {
        super(realm, logic);
        updateCache();
    }

    public static PssApiKeyBearerAuthenticator create(String realm, Logic logic) {
        PssApiKeyBearerAuthenticator authenticator = new PssApiKeyBearerAuthenticator(realm, logic);
        logic.addServerListener(authenticator);
        return authenticator;
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Other configuration changes cannot alter the scope mappings or the roles, so they skip
        // the rebuild.
        if (changes.rolesUpdated || changes.apiKeySettingsChanged) {
            updateCache();
        }
    }

    private void updateCache() {
        synchronized (cacheLock) {
            // Cleared first so that disabling bearer authentication leaves an empty cache rather
            // than stale mappings.
            rolesCache.clear();
            ApiKeySettings settings = logic.getSettings().getApiKeySettings();
            if (settings != null && settings.bearerAuthenticationEnabled && PssOptionalFeature.hasApiKeyBearerAuth()) {
                // Indexes roles by ID; Guava's uniqueIndex throws if two roles share an ID.
                Map<Long, PssRole> roles = Maps.uniqueIndex(logic.roleLogic().getPssRoles(),
                        PssRole::getId);
                // Example: mappings {"read": [1, 7]} where no role 7 exists give "read" -> [role
                // 1]. IDs with no matching role are dropped, and a scope whose IDs all miss keeps
                // an empty list, which grants nothing.
                settings.scopeMappings.forEach((scope, listOfRoleIds) -> {
                    List<PssRole> list =
                            rolesCache.computeIfAbsent(scope, empty -> new ArrayList<>());
                    for (Long id : listOfRoleIds) {
                        PssRole role = roles.get(id);
                        if (role != null) {
                            list.add(role);
                        }
                    }
                });
            }

            String cacheDetails = null;
            if (!rolesCache.isEmpty()) {
                //@formatter:off
                cacheDetails = rolesCache.entrySet().stream()
                    .map(k -> String.format(
                            "%s {%s}", 
                            k.getKey(), 
                            k.getValue()
                            .stream().map(p -> p.getId().toString())
                            .collect(Collectors.joining(","))))
                    .collect(Collectors.joining(","));
                //@formatter:on
            } else {
                cacheDetails = "<none>";
            }
            LOG.info("Bearer scope cache updated : %s", cacheDetails);
        }
    }

    @Override
    public WebServerController.LoginResult authenticate(HttpServletRequest request, AuthCallback callback,
            AuthRequestAdto authRequestAttachment) {
        // This is null when the header is absent, and BearerAccessToken.parse then throws, which
        // lands in the catch and yields the 401.
        String auth = request.getHeader(HttpHeader.AUTHORIZATION.asString());
        String errorText = null;
        try {
            AccessToken accessToken = BearerAccessToken.parse(auth);
            ApiKeySettings settings = logic.getSettings().getApiKeySettings();
            // Uses the same enable and licence checks as the cache, and the request's address must
            // also allow the WEB function; failing any of them skips straight to the 401 with no
            // error detail.
            if (settings != null && settings.bearerAuthenticationEnabled && PssOptionalFeature.hasApiKeyBearerAuth()
                    && PssWebUtil.getAllowedFunctions(request).contains(WebServerConfig.AddressFunction.WEB)) {
                // create the introspection request
                Map<String, List<String>> params = new HashMap<>();
                params.put("client_id", Collections.singletonList("TokenIntrospection"));

                URI uri = new URI(settings.tokenIntrospectionEndpoint);
                // The request carries the token and a fixed client_id parameter to the configured
                // endpoint; the URI constructor throws on a malformed endpoint, which also ends in
                // the 401.
                TokenIntrospectionRequest tokenIntrospectionRequest = new TokenIntrospectionRequest(uri, accessToken, params);

                // send the request
                TokenIntrospectionResponse tokenResponse = TokenIntrospectionResponse
                        .parse(tokenIntrospectionRequest.toHTTPRequest().send());

                // An error response adds error details to the challenge only when it carries an
                // error code; control then falls through to the 401.
                if (!tokenResponse.indicatesSuccess()) {
                    TokenIntrospectionErrorResponse errorResponse = tokenResponse.toErrorResponse();
                    ErrorObject error = errorResponse.getErrorObject();
                    if (error != null) {
                        LOG.error(
                                "Error response from token introspection : (%s) %s",
                                error.getHTTPStatusCode(),
                                error.toString());
                        if (error.getCode() != null) {
                            errorText = buildError(error.getCode(), error.getDescription());
                        }
                    }
                } else {
                    TokenIntrospectionSuccessResponse successResponse = tokenResponse.toSuccessResponse();
                    // errorText is set before each throw so that the catch below, which only logs,
                    // leaves the detail in place for the WWW-Authenticate header.
                    if (!successResponse.isActive()) {
                        errorText = buildError(BearerTokenError.INVALID_TOKEN.getCode(),
                                BearerTokenError.INVALID_TOKEN.getDescription());
                        throw new IllegalArgumentException("Token not active");
                    }

                    Scope scope = successResponse.getScope();
                    if (scope == null || scope.isEmpty()) {
                        errorText = buildError(BearerTokenError.INVALID_REQUEST.getCode(),
                                BearerTokenError.INVALID_REQUEST.getDescription());
                        throw new IllegalArgumentException("Missing scopes");
                    }

                    // A set, so a role granted by several scopes is counted once; scopes missing
                    // from the cache are ignored.
                    Set<PssRole> roles = new HashSet<>();
                    // Takes the same lock as the rebuild, so a lookup never sees a half-rebuilt
                    // cache.
                    synchronized (cacheLock) {
                        scope.forEach(value -> {
                            List<PssRole> list = rolesCache.get(value.getValue());
                            if (list != null) {
                                roles.addAll(list);
                            }
                        });
                    }

                    if (roles.isEmpty()) {
                        errorText = buildError(BearerTokenError.INSUFFICIENT_SCOPE.getCode(),
                                BearerTokenError.INSUFFICIENT_SCOPE.getDescription());
                        throw new IllegalArgumentException("Invalid scopes");
                    }

                    // The token's client ID becomes the user name for both the audit record and
                    // the login result.
                    String user = successResponse.getClientID().getValue();
                    PssSubject subject = PssSubject.fromRoles(roles);
                    WebServerController.LoginResult loginResult = null;
                    try (PssHibernateThreadContext ctxt = logic.getContext()) {
                        AuditUser auditUser;
                        if (authRequestAttachment != null && authRequestAttachment.impersonateUser != null) {
                            PssUserOrGroup pssImpersonatedUser = ctxt.db.pssUsers
                                    .findUserByName(authRequestAttachment.impersonateUser.name, false);
                            if (pssImpersonatedUser == null) {
                                // This 400 is caught by the outer catch, so the caller still
                                // receives the 401.
                                throw new WebApplicationException(
                                        Response.status(Response.Status.BAD_REQUEST).build());
                            }
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiClient(user, pssImpersonatedUser);
                        } else {
                            auditUser = ctxt.db.auditUsers.findOrCreateForApiClient(user, null);
                        }
                        loginResult = getLoginResult(user, request, auditUser);
                        if (null != callback) {
                            callback.action(logic, auditUser, null, subject);
                        }
                        // Runs only after the login result and the callback succeed; an exception
                        // before this point closes the context without committing.
                        ctxt.commit();
                    }

                    // A null result from getLoginResult falls through to the 401 without error
                    // details.
                    if (loginResult != null) {
                        return loginResult;
                    }
                }
            }
        } catch (Throwable e) {
            LOG.error("Error authenticating bearer request : %s", e.getMessage());
        }
        // send 401
        return WebServerController.LoginResult.loginReauthRequired(Response
                .status(Response.Status.UNAUTHORIZED)
                .header(HttpHeader.WWW_AUTHENTICATE.asString(), "Bearer realm=\"" + realm + "\""
                        + (errorText == null ? "" : errorText))
                .build());
    }

    /**
     * The leading comma lets the result be appended directly after the realm parameter of the
     * challenge.
     */
    private String buildError(String code, String description) {
        return String.format(",error=\"%s\",error_description=\"%s\"", code, description);
    }

}
