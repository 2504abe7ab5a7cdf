/*
 * Signs users in through an OpenID Connect provider and turns the validated tokens into
 * application credentials, roles and login page settings. The constructor parses the configured
 * issuer, and initialise() then fetches the provider's discovery document, builds a cached remote
 * JWK source and an RS256 ID token validator from it. A login starts with issueLoginCorrelation(),
 * which stores a PKCE verifier and a nonce under one random correlator. The login then finishes
 * through one of two getAuthCredentials overloads: one accepts tokens the caller already holds,
 * the other exchanges an authorization code. Both overloads validate the ID token, its nonce and
 * replay status before claims are read. The isValid flag gates most public entry points, so
 * nothing runs against a half-initialised provider.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.impl.OAuth2NonceServiceImpl;
import com.albenex.pss.manager.logic.authentication.impl.OAuth2PkceServiceImpl;
import com.albenex.pss.manager.logic.authentication.impl.OAuth2ReplayServiceImpl;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.AccountResource;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.RemoteKeySourceException;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.SerializeException;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.nimbusds.openid.connect.sdk.OIDCTokenResponseParser;
import com.nimbusds.openid.connect.sdk.claims.IDTokenClaimsSet;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderConfigurationRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.validators.AccessTokenValidator;
import com.nimbusds.openid.connect.sdk.validators.IDTokenValidator;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"java:S3642"})
public class OAuth2Service {
    private static final Log LOG = Log.makeLog();

    // Number of key fetch tries in keyCheck(); with a 2 second pause between tries, a key source
    // that keeps failing is given up after the fifth try and four pauses, or 8 seconds of
    // sleeping.
    private static final int MAX_CHECK_ATTEMPTS = 5;

    private static final int JWKS_CONNECT_TIMEOUT_MS = 10000;

    private static final int JWKS_READ_TIMEOUT_MS = 5000;

    public static final long JWKS_LIFESPAN_MINUTES = 60;
    public static final long JWKS_REFRESH_TIME_MINUTES = 15;

    private final Logic logic;
    private final OAuth2Settings oauthSettings;
    // Read once at construction, so changing the debug setting later has no effect on an existing
    // instance; when false, debugInfo() never evaluates its value suppliers.
    private final boolean DEBUG;

    private Issuer issuer;
    private OIDCProviderMetadata providerMetadata;
    private JWKSource<SecurityContext> jwkSet;
    private IDTokenValidator idTokenValidator;
    private Oauth2LegacyProvider legacyProvider;
    // Set true by the constructor once the issuer URL parses, cleared by initialise() until
    // discovery and validator setup succeed, and checked by the login, role and correlation
    // methods before they touch providerMetadata or idTokenValidator.
    private boolean isValid;

    private final OAuth2PkceService oAuth2PkceService;
    private final OAuth2NonceService oAuth2NonceService;
    private final OAuth2ReplayService oAuth2ReplayService;

    public OAuth2Service(Logic logic, OAuth2Settings oauthSettings) {
        this.logic = logic;
        this.oauthSettings  = oauthSettings;
        this.DEBUG = logic.getInitSettings().getAutoProvisionedUserDebugEnabled();

        this.oAuth2PkceService = new OAuth2PkceServiceImpl();
        this.oAuth2NonceService = new OAuth2NonceServiceImpl();
        this.oAuth2ReplayService = new OAuth2ReplayServiceImpl();

        // With no settings the issuer stays null, isValid stays false, and initialise() later does
        // nothing.
        if (oauthSettings != null) {
            try {
                this.issuer = new Issuer(oauthSettings.issuerUrl);
                if (oauthSettings.legacyProvisioning) {
                    this.legacyProvider = new Oauth2LegacyProvider(logic, oauthSettings);
                }
                this.isValid = true;
            } catch (Throwable e) {
                LOG.error(e, "Error during OAuth2Service startup");
            }
        }
    }

    // Must run before logins are accepted, because providerMetadata, jwkSet and idTokenValidator
    // are only populated here; on any failure it logs, leaves isValid false and rethrows the
    // original error.
    public void initialise() throws Throwable {
        // Assume failed until we are set up
        isValid = false;
        try {
            // only set up OAuth2 when there is an issuer configured
            if (issuer != null) {

                // call & process info from .well_known endpoint
                OIDCProviderConfigurationRequest request = new OIDCProviderConfigurationRequest(issuer);

                debugInfo("REQUEST(initialise issuer=%s)", issuer::toJSONString);
                HTTPRequest httpRequest = request.toHTTPRequest();
                HTTPResponse httpResponse = httpRequest.send();

                debugInfo("RESPONSE(initialise providerMetadata=%s)", httpResponse::getBodyAsJSONObject);
                // The discovery response supplies the JWKS, token, authorization and end session
                // endpoints used by the rest of the class.
                providerMetadata = OIDCProviderMetadata.parse(httpResponse.getBodyAsJSONObject());

                // Keys are fetched with a 10 s connect timeout, a 5 s read timeout and a 51200
                // byte (50 * 1024) size limit. The first cache value, 3600 * 1000 ms, keeps
                // fetched keys for 60 minutes; the second, 15 * 60 * 1000 ms, is 15 minutes.
                jwkSet = JWKSourceBuilder
                        .create(providerMetadata.getJWKSetURI().toURL(), new DefaultResourceRetriever(JWKS_CONNECT_TIMEOUT_MS, JWKS_READ_TIMEOUT_MS, 50 * 1024))
                        .cache(JWKS_LIFESPAN_MINUTES * 60 * 1000L, 15 * 60 * 1000L)
                        .build();

                // Has to come after jwkSet is built, since the key selector wraps that source.
                initIdTokenValidator();

                isValid = true;
            }
        } catch (Throwable e) {
            LOG.error(e,"Error initialising oauth2 service for %s", issuer);
            throw e;
        }
    }

    void setProviderMetadata(OIDCProviderMetadata providerMetadata) {
        this.providerMetadata = providerMetadata;
    }

    // The expected issuer comes from the discovery metadata, not the configured URL, and the
    // audience is the configured client id; only RS256 signed ID tokens can be matched to a key.
    void initIdTokenValidator() {
        Issuer iss = new Issuer(providerMetadata.getIssuer());
        ClientID clientID = new ClientID(oauthSettings.clientId);

        JWSKeySelector<SecurityContext> keySelector = new JWSVerificationKeySelector<>(JWSAlgorithm.RS256, jwkSet);

        idTokenValidator = new IDTokenValidator(iss, clientID, keySelector, null);
    }

    void setIdTokenValidator(IDTokenValidator idTokenValidator) {
        this.idTokenValidator = idTokenValidator;
    }

    OAuth2PkceService getOAuth2PkceService() {
        return oAuth2PkceService;
    }

    OAuth2NonceService getOAuth2NonceService() {
        return oAuth2NonceService;
    }

    // Login path for a caller that already holds the ID and access tokens: returns null when the
    // service is not valid, and otherwise either returns credentials or throws PssLoginException.
    public AuthenticateCredentials getAuthCredentials(AuthTokens authTokens, String visitBinding, boolean userAgreementConfirmed) throws PssLoginException {
        if (!isValid) {
            LOG.warn("OAuth2 service is not valid");
            return null;
        }

        // The id and access tokens are supplied by the caller; they only need to be checked here
        if (StringUtil.isEmpty(authTokens.idToken)) {
            LOG.error("Missing id token in response");
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "Failed to authenticate OAuth2 user");
        }

        try {
            JWT idToken = JWTParser.parse(authTokens.idToken);

            // validate nonce
            Nonce nonce = oAuth2NonceService.getNonce(oauthSettings, authTokens.nonceState, visitBinding);

            IDTokenClaimsSet idTokenClaimsSet = validateIdTokenAndExtractClaims(idToken, nonce);
            debugInfo("RESPONSE(getAuthCredentials idTokenClaimsSet=%s)", idTokenClaimsSet::toJSONString);

            // validate access token hash
            AccessToken accessToken = BearerAccessToken.parse("Bearer" + " " + authTokens.accessToken);
            AccessTokenValidator.validate(accessToken, JWSAlgorithm.RS256, idTokenClaimsSet.getAccessTokenHash());

            // The access token must itself be a JWT here; an opaque token fails to parse and ends
            // as AUTH_FAILED.
            JWT accessJwt = JWTParser.parse(authTokens.accessToken);
            JWTClaimsSet claimsSet = accessJwt.getJWTClaimsSet();
            if (claimsSet == null) {
                throw new IllegalStateException("No access token claims set: " + idToken.getParsedString());
            }
            debugInfo("RESPONSE(getAuthCredentials claimsSet=%s)", () -> claimsSet.toString(true));

            // The user claim is taken from the access token first, with the ID token as fallback.
            // The name claim is read only from the access token and stays null when no name claim
            // is configured.
            AuthenticateCredentials credentials = buildCredentials(
                    userAgreementConfirmed,
                    Optional.ofNullable(claimsSet.getStringClaim(oauthSettings.userClaim)).orElse(idTokenClaimsSet.getStringClaim(oauthSettings.userClaim)),
                    oauthSettings.nameClaim != null ? claimsSet.getStringClaim(oauthSettings.nameClaim) : null
            );
            credentials.setUserToken(new OAuth2UserToken(idToken));

            if (legacyProvider != null) {
                legacyProvider.populateCredentials(credentials, authTokens.accessToken);
            }

            // Passing a null token response makes group lookup fall back to the access token
            // claims already parsed above.
            credentials.setAutoProvisioningOAuthGroups(getGroupNamesToAddFromClaim(idTokenClaimsSet, null, claimsSet));

            LOG.info("Attempted SSO login : " + credentials.toString(true));
            return credentials;
        } catch (OAuth2LoginException e) {
            LOG.error(e, "Problem with OAuth2 server");
            throw new PssLoginException(ServerConnectionException.ConErr.OAUTH2_SERVER_ERROR, "Problem with OAuth2 server");
        } catch (Throwable e) {
            LOG.error(e, "Failed to authenticate OAuth2 user");
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "Failed to authenticate OAuth2 user");
        }
    }

    // Wraps the username as an app user credential; the two fixed arguments, null and true, are
    // passed unchanged to AuthenticateCredentials for every OAuth2 login.
    AuthenticateCredentials buildCredentials(boolean userAgreementConfirmed, String username, String name) {
        Credentials credentials = Credentials.forAppUser(username);
        AuthenticateCredentials creds = new AuthenticateCredentials(credentials, null, userAgreementConfirmed, true);
        creds.setoAuthName(name);
        return creds;
    }

    Secret getClientSecret() throws Throwable {
        // The stored client secret is encrypted, so each token request decrypts it through the
        // certificate logic's encryptor.
        return new Secret(logic.certificateLogic().getEncryptor().decrypt(oauthSettings.clientSecret));
    }

    // Authorization code login path: it recovers the nonce and PKCE verifier stored under the
    // returned state, exchanges the code, validates the ID token, then resolves user, name and
    // group claims. Unlike the other overload, every failure here becomes AUTH_FAILED.
    public AuthenticateCredentials getAuthCredentials(String oauthCode, String oauthState, String visitBinding, boolean userAgreementConfirmed) throws PssLoginException {
        if (!isValid) {
            LOG.warn("OAuth2 service is not valid");
            return null;
        }

        try {
            Nonce nonce = oAuth2NonceService.getNonce(oauthSettings, oauthState, visitBinding);
            CodeVerifier codeVerifier = oAuth2PkceService.getCodeVerifier(oauthSettings, oauthState);

            // Get token from code
            OIDCTokenResponse oidcTokenResponse = getTokenResponse(oauthCode, codeVerifier);
            JWT idToken = oidcTokenResponse.getOIDCTokens().getIDToken();
            IDTokenClaimsSet idTokenClaimsSet = validateIdTokenAndExtractClaims(idToken, nonce);

            if (idTokenClaimsSet == null) {
                throw new OAuth2LoginException("id token missing claims : " + idToken.getParsedString());
            }

            debugInfo("RESPONSE(getAuthCredentials oidcTokenResponse-claimSet=%s)", () -> Optional.ofNullable(getJWTClaimsSet(oidcTokenResponse)).map(claimSet -> claimSet.toString(true)).orElse(null));
            debugInfo("RESPONSE(getAuthCredentials idTokenClaimsSet=%s)", idTokenClaimsSet::toJSONString);

            // Get usernameClaim
            String userClaim = idTokenClaimsSet.getStringClaim(oauthSettings.userClaim);
            if (userClaim == null) {
                // claim may instead be in access token claim set
                userClaim = getClaimAsStringFromAccessToken(oidcTokenResponse, oauthSettings.userClaim);
            }
            if (userClaim == null) {
                throw new OAuth2LoginException("User claim not found in claims : " + oauthSettings.userClaim);
            }

            // Get nameClaim if available
            String nameClaim = null;
            // The name claim is optional only when unconfigured; once configured, its absence from
            // both tokens fails the login.
            if (StringUtil.isNotEmpty(oauthSettings.nameClaim)) {
                nameClaim = idTokenClaimsSet.getStringClaim(oauthSettings.nameClaim);

                if (nameClaim == null) {
                    // claim may instead be in access token claim set
                    nameClaim = getClaimAsStringFromAccessToken(oidcTokenResponse, oauthSettings.nameClaim);
                }

                if (nameClaim == null) {
                    throw new OAuth2LoginException("Name claim not found in claims : " + oauthSettings.nameClaim);
                }
            }

            AuthenticateCredentials credentials = buildCredentials(userAgreementConfirmed, userClaim, nameClaim);
            credentials.setUserToken(new OAuth2UserToken(idToken));

            // Group claim if available
            credentials.setAutoProvisioningOAuthGroups(getGroupNamesToAddFromClaim(idTokenClaimsSet, oidcTokenResponse, null));

            LOG.info("Attempted SSO login : " + credentials.toString(true));
            return credentials;
        } catch (Throwable e) {
            LOG.error(e, "Failed to authenticate OAuth2 user");
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED, "Failed to authenticate OAuth2 user");
        }
    }

    OIDCTokenResponse getTokenResponse(String oauthCode, CodeVerifier codeVerifier) throws Throwable {
        // The redirect URI must be the same one used in the authorization request, or the provider
        // rejects the code exchange.
        URI redirectUri = new URI(logic.getWebServerController().getServerUri("/app/oauth2"));
        AuthorizationCode authCode = new AuthorizationCode(oauthCode);
        AuthorizationCodeGrant authzGrant = new AuthorizationCodeGrant(authCode, redirectUri, codeVerifier);

        // The client authenticates with HTTP Basic using the client id and decrypted secret, and
        // the grant carries the PKCE verifier so the provider can check it against the earlier
        // challenge.
        TokenRequest tokenRequest = new TokenRequest.Builder(
                providerMetadata.getTokenEndpointURI(),
                new ClientSecretBasic(new ClientID(oauthSettings.clientId), getClientSecret()),
                authzGrant).build();

        HTTPResponse response;
        try {
            response = tokenRequest.toHTTPRequest().send();
        } catch (SerializeException | IOException e) {
            throw new OAuth2LoginException("Failed to retrieve token", e);
        }

        TokenResponse tokenResponse;
        try {
            tokenResponse = OIDCTokenResponseParser.parse(response);
        } catch (ParseException e) {
            throw new OAuth2LoginException("Error parsing token response", e);
        }

        // An error body from the token endpoint becomes an OAuth2LoginException carrying the
        // provider's error code and description.
        if (tokenResponse instanceof TokenErrorResponse) {
            ErrorObject error = ((TokenErrorResponse) tokenResponse).getErrorObject();
            throw new OAuth2LoginException(error.toString() + " : " + error.getDescription());
        }

        return (OIDCTokenResponse) tokenResponse;
    }

    // Returns an empty list when auto-provisioning is off or no group claim is configured.
    // Otherwise the ID token is searched first, then the access token, from the token response if
    // present, else from the parsed claims. A configured claim found in neither throws.
    private List<String> getGroupNamesToAddFromClaim(IDTokenClaimsSet idTokenClaimsSet, OIDCTokenResponse oidcTokenResponse, JWTClaimsSet claimsSet) throws OAuth2LoginException, java.text.ParseException {
        if (oauthSettings.autoProvisioningEnabled && StringUtil.isNotEmpty(oauthSettings.groupClaim)) {
            List<String> groupNamesFromClaim = idTokenClaimsSet.getStringListClaim(oauthSettings.groupClaim);

            if (groupNamesFromClaim == null) {
                if (oidcTokenResponse != null) {
                    // getClaimAsListFromAccessToken returns an empty list rather than null when
                    // there is no bearer token or it is not a JWT. In that case the login
                    // continues with no groups instead of throwing below.
                    groupNamesFromClaim = getClaimAsListFromAccessToken(oidcTokenResponse, oauthSettings.groupClaim);
                }
                else if (claimsSet != null) {
                    groupNamesFromClaim = claimsSet.getStringListClaim(oauthSettings.groupClaim);
                }
            }

            if (groupNamesFromClaim == null) {
                throw new OAuth2LoginException("Group claim not found in claims : " + oauthSettings.groupClaim);
            }

            return groupNamesFromClaim;
        }

        return new ArrayList<>();
    }

    // Returns null both when the claim is absent and when the access token cannot be parsed as a
    // JWT, so callers treat an opaque token like a missing claim.
    private String getClaimAsStringFromAccessToken(OIDCTokenResponse tokenResponse, String claim) {
        try {
            JWTClaimsSet claimsSet = getJWTClaimsSet(tokenResponse);
            if (claimsSet == null) {
                return null;
            }
            return claimsSet.getStringClaim(claim);
        } catch (java.text.ParseException e) {
            LOG.error(e, "Failed to parse JWT claims");
            return null;
        }
    }

    private List<String> getClaimAsListFromAccessToken(OIDCTokenResponse tokenResponse, String claim) {
        try {
            JWTClaimsSet claimsSet = getJWTClaimsSet(tokenResponse);
            if (claimsSet != null) {
                return claimsSet.getStringListClaim(claim);
            }
        } catch (java.text.ParseException e) {
            LOG.error(e, "Failed to parse JWT claims");
        }

        return new ArrayList<>();
    }

    // Parses the bearer access token as a JWT; a non-JWT value throws java.text.ParseException,
    // which the two callers above catch.
    private JWTClaimsSet getJWTClaimsSet(OIDCTokenResponse tokenResponse) throws java.text.ParseException {
        BearerAccessToken bearerAccessToken = tokenResponse.getOIDCTokens().getBearerAccessToken();

        return bearerAccessToken != null
                ? JWTParser.parse(bearerAccessToken.getValue()).getJWTClaimsSet()
                : null;
    }

    // Supplier that may throw, so debug values such as getBodyAsJSONObject can be passed as method
    // references and computed only when debugging is enabled.
    @FunctionalInterface
    private interface DebugValue {
        Object get() throws Exception;
    }

    private void debugInfo(String msg, DebugValue... values) throws Exception {
        if (!DEBUG) return;
        Object params[] = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            params[i] = values[i].get();
        LOG.info(msg, params);
    }

    // The validator checks signature, issuer, audience, expiry and nonce; a token that passes is
    // then checked against previously seen tokens, using the validator's clock skew as the
    // tolerance window.
    IDTokenClaimsSet validateIdTokenAndExtractClaims(JWT idToken, Nonce nonce) throws OAuth2LoginException {
        // Validate id token
        IDTokenClaimsSet idTokenClaimsSet;
        try {
            idTokenClaimsSet = idTokenValidator.validate(idToken, nonce);
        } catch (BadJOSEException | JOSEException e) {
            throw new OAuth2LoginException("Error validating id token", e);
        }

        // Check not replayed
        oAuth2ReplayService.checkNotReplayed(idTokenClaimsSet, idTokenValidator.getMaxClockSkew());

        return idTokenClaimsSet;
    }

    // Legacy role mapping applies only when legacy provisioning was configured and the service is
    // valid; otherwise the immutable empty set is returned.
    public Set<PssRole> buildRoles(Map<String, GroupRole> groupRoles) {
        if (isValid && legacyProvider != null) {
            return legacyProvider.buildRoles(groupRoles);
        }
        return Collections.emptySet();
    }

    // Unions the roles of every group, with duplicates collapsing in the HashSet; unlike the
    // legacy methods it does not check isValid.
    public Set<PssRole> buildRolesFromAutoProvisioning(Set<PssUserOrGroup> groups) {
        Set<PssRole> roles = new HashSet<>();

        groups.forEach(g -> {
            roles.addAll(logic.userAndGroupLogic().getRolesForUser(g));
        });

        return roles;
    }

    public Set<PssUserOrGroup> buildSupervisions(AuthenticateCredentials credentials) {
        if (isValid && legacyProvider != null) {
            return legacyProvider.buildSupervisions(credentials);
        }
        return Collections.emptySet();
    }

    public void updateRoleMappings() {
        if (isValid && legacyProvider != null) {
            legacyProvider.updateRoleMappings();
        }
    }

    public boolean isValid() {
        return isValid;
    }

    // The nested map is stored under id; the local map shadows the field name, so settings fields
    // are read through this. Extra scopes are joined with spaces, e.g. ["email","groups"] becomes
    // "email groups".
    public void populateLoginVariables(String id, HashMap<String, Object> loginVariables) {
        if (oauthSettings != null && isValid) {
            HashMap<String, Object> oauthSettings = new HashMap<>();

            oauthSettings.put("oauth2AuthEndpoint", providerMetadata.getAuthorizationEndpointURI().toString());
            oauthSettings.put("oauth2TokenEndpoint", providerMetadata.getTokenEndpointURI().toString());
            oauthSettings.put("oauth2ClientId", this.oauthSettings.clientId);
            oauthSettings.put("oauth2ResponseType", this.oauthSettings.responseType);
            oauthSettings.put("oauth2AzurePrompt", this.oauthSettings.loginPrompt);
            oauthSettings.put("oauth2AuthExtraScopes", String.join(" ", this.oauthSettings.extraScopes));

            loginVariables.put(id, oauthSettings);
        }
    }

    public Map<String, Object> issueLoginCorrelation(String visitBinding) {
        if (oauthSettings != null && isValid) {

            // One random correlator keys both the PKCE verifier and the nonce, so the value
            // returned by the provider as state can later recover both.
            String correlator = UUID.randomUUID().toString();
            HashMap<String, Object> correlation = new HashMap<>();

            correlation.putAll(oAuth2PkceService.populatePkceCodeChallenge(oauthSettings, correlator));
            // Nonce entries are added after the PKCE entries, so a key present in both maps ends
            // up with the nonce value.
            correlation.putAll(oAuth2NonceService.populateNonce(oauthSettings, correlator, visitBinding));

            return correlation;
        }
        // No correlation when OAuth2 is not configured or not valid
        return Map.of();
    }

    // Requires non-null oauthSettings, unlike the other settings readers.
    public boolean hasClientSecret() {
        return !StringUtil.isEmpty(oauthSettings.clientSecret);
    }

    // Forces a key lookup through the validator's key source to confirm the JWKS endpoint is
    // reachable. Only RemoteKeySourceException is retried; other errors, or the fifth failure, are
    // rethrown as a plain Exception carrying just the message.
    public void keyCheck() throws Exception {
        try {
            for (int attempts = 1;; ++attempts) {
                try {
                    idTokenValidator.getJWSKeySelector().selectJWSKeys(new JWSHeader(JWSAlgorithm.RS256), null);
                    return;
                } catch (RemoteKeySourceException e) {
                    if (attempts == MAX_CHECK_ATTEMPTS)
                        throw e;
                    LOG.info("Key fetch check timed out. Will try again. (%s)", attempts);
                    Thread.sleep(2000);
                }
            }
        } catch (Throwable e) {
            // An interrupt during the 2 second sleep lands here; restoring the flag lets callers
            // still see the interruption.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throw new Exception(e.getMessage());
        }
    }

    public AccountResource.OAuth2LogoutAdto logout(JWT idToken) {
        // A logout descriptor is produced only when logout is enabled, an ID token is present, and
        // the provider advertised an end session endpoint; otherwise null is returned.
        if (oauthSettings.logoutOAuth2 && idToken != null && providerMetadata.getEndSessionEndpointURI() != null) {
            AccountResource.OAuth2LogoutAdto adto = new AccountResource.OAuth2LogoutAdto();
            adto.url = providerMetadata.getEndSessionEndpointURI().toString();
            adto.idToken = idToken.serialize();
            return adto;
        }
        return null;
    }

    // Flattens every mapped group list into one list, keeping duplicates; a null mapping yields an
    // empty list, and the result cannot be modified.
    List<String> getAutoProvisioningGroupNames() {
        return Optional.ofNullable(oauthSettings.autoProvisioningGroupMappings).orElse(Collections.emptyMap())
                .values().stream()
                .flatMap(Collection::stream)
                .toList();
    }
}
