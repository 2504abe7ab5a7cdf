/*
 * Keeps one OAuth2Service per enabled OAUTH2 or SAML realm in a map keyed by realm identifier, and
 * sends every login, role, supervision and logout request to the service for the caller's realm.
 * initialise fills the map and runs again whenever a configuration change flags the auth realm
 * config. The requireService and requireLoginService lookups turn an unknown realm into
 * UnknownAuthService or PssLoginException. create must be used instead of the constructor so the
 * instance receives config changes, and shutdown removes it from the listeners and stops the
 * auto-provisioning poller. Two upgrade steps, each run once behind an installation flag, move
 * legacy OAuth2 settings into realm settings after the database transaction commits.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.AccountResource;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;

/**
 * This class implements OAuth2 Logic, including managing OAuth2 Services for multiple realms.
 */
public class OAuth2Logic extends BaseLogic implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();
    /**
     * Realm identifier to service. initialise clears it and refills it with put, keyed by
     * identifier, and the lookups, role builders, isAnyClientSecretUsed and logout read it.
     */
    private final Map<String, OAuth2Service> services = new HashMap<>();

    /**
     * Short-lived cache of AuthenticateCredentials keyed by a caller-supplied key, so that they can be
     * looked up after authentication without being held elsewhere. Entries expire five minutes after being written.
     */
    private final Cache<String, AuthenticateCredentials> cacheAuthCredentials = CacheBuilder.newBuilder()
        .expireAfterWrite(Duration.ofMinutes(5))
        .maximumSize(100000)
        .build();
    /**
     * Created once in the constructor with its own single-thread scheduler. initialise starts it
     * when the auto-provisioning poller setting is on, and shutdown stops it.
     */
    private final AutoProvisioningUserDisablePoller autoProvisioningUserDisablePoller;

    /**
     * Checked exception thrown by requireService for a realm id that has no registered service.
     * The id in its message passes through logSafe, so the message stays short and on one line.
     */
    public static final class UnknownAuthService extends Exception {
        private static final long serialVersionUID = 6069532845963594102L;

        public UnknownAuthService(String realmId) {
            super("Unknown realm id: " + logSafe(realmId));
        }
    }

    /** Maximum length for a realmId included in log/exception messages. */
    private static final int MAX_LOGGED_REALM_ID_LENGTH = 64;

    /**
     * Returns a bounded, log/exception-injection-safe rendition of an untrusted realmId.
     * Long values are truncated and any character outside a conservative set is replaced,
     * so the result is a bounded, single-line token.
     */
    static String logSafe(String value) {
        // A null id still gives a readable message instead of failing on length().
        if (value == null) {
            return "null";
        }
        // An id of 70 characters keeps its first 64 and gains "...", giving 67 characters, and the
        // dots survive the filter. Any other character outside letters, digits, '.', '_' and '-'
        // becomes '?', so "a b" followed by a newline and "c" renders as "a?b?c".
        String truncated = value.length() > MAX_LOGGED_REALM_ID_LENGTH
            ? value.substring(0, MAX_LOGGED_REALM_ID_LENGTH) + "..."
            : value;
        // Keep only a conservative charset so control chars / newlines cannot split a log entry.
        return truncated.replaceAll("[^A-Za-z0-9._\\-]", "?");
    }

    /**
     * Called when PSS Server Config changes. If the change impacts this class, we make changes.
     */
    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Only realm configuration changes rebuild the services. Other changes leave the map and
        // the poller as they are.
        if (changes.authRealmConfigChanged) {
            initialise();
        }
    }

    /**
     * Populate variables for login based upon the OAuth2 Service contained within the realm configured by the realmId
     * parameter.
     *
     * @param realmId    Determines the realm to use for OAuth2 operations.
     * @throws UnknownAuthService When the realmId cannot be matched with a realm configured for OAuth2 use.
     */
    public void populateLoginVariables(String realmId, HashMap<String, Object> loginVariables) throws UnknownAuthService {
        // When the realm has no service, UnknownAuthService is thrown before loginVariables is
        // touched.
        requireService(realmId).populateLoginVariables(realmId, loginVariables);
    }

    /**
     * Issue the per-login correlation data for the given visitBinding, bound to the PSS visit. Returns the
     * authorize-redirect parameters to fold into the caller's authenticationVariables. Delegates to the
     * OAuth2Service for realmId.
     */
    public Map<String, Object> issueLoginCorrelation(String realmId, String visitBinding) throws UnknownAuthService {
        // Returns whatever the realm's service builds for visitBinding. The getAuthCredentials
        // overloads later take a visitBinding for the same login callback.
        return requireService(realmId).issueLoginCorrelation(visitBinding);
    }

    /**
     * Constructor.
     */
    private OAuth2Logic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        // The poller is only created here and is not started until initialise.
        this.autoProvisioningUserDisablePoller = new AutoProvisioningUserDisablePoller(
            logic,
            ThreadUtil.newSingleThreadScheduledExecutor("remove-elderly-auto-provisions", 1, true, false),
            AutoProvisioningUserDisablePoller.DEFAULT_INITIAL_DELAY,
            logic.getSettings().getRealmsSettings().autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUser,
            logic.getInitSettings().getPollerFrequencyForDisablingAutoProvisionedUser());

    }

    /**
     * Factory method to create an instance of this building block
     * 
     * @param logic        Business Rules
     * @param listeners    Support for registering as a listener for PSS events
     * @return An instance of this building block in its initial runtime state
     */
    public static OAuth2Logic create(Logic logic, PssServerListenerSet listeners) {
        // Registering here instead of in the constructor keeps the instance out of the listener
        // set until construction has finished.
        OAuth2Logic oAuth2Logic = new OAuth2Logic(logic, listeners);
        listeners.addServerListener(oAuth2Logic);
        return oAuth2Logic;
    }

    /**
     * This method is called when initialising or restarting PSS.
     * Populate the internal services structure that allows us to lookup a OAuth2Service by realmId.
     */
    public synchronized void initialise() {
        // Settings are read fresh on each run, so a rebuild after a config change sees the current
        // realms.
        RealmsSettings realmsSettings = getSettings().getRealmsSettings();
        services.clear();
        // Both OAUTH2 and SAML realms get an OAuth2Service, but only when enabled. A disabled
        // OAUTH2 realm, or an enabled realm of another auth type, gets none.
        realmsSettings.realmsSettings.stream()
            .filter(rs -> (rs.authType == RealmSettings.RealmAuthType.OAUTH2 || rs.authType == RealmSettings.RealmAuthType.SAML) && rs.enabled)
            .forEach(rs -> {
                // Each service is built from its own realm's oAuth2Settings.
                OAuth2Service service = new OAuth2Service(logic, rs.oAuth2Settings);
                try {
                    // Whatever initialise throws, the service is still put in the map, so lookups
                    // for that realm succeed and later calls go to it.
                    service.initialise();
                } catch (Throwable e) {
                    // Initialisation failures are ignored; the service is still registered
                }
                // Registers the service under the realm's identifier.
                services.put(rs.identifier, service);
            });
        // Runs after the loop, so every service in the map refreshes its role mappings.
        updateRoleMappings();
        // When the setting is off, initialise leaves the poller unstarted.
        if (logic.getSettings().getRealmsSettings().autoProvisioningSettings.autoProvisioningPollerEnabled) {
            autoProvisioningUserDisablePoller.start();
        }
    }

    /**
     * During upgrades, marks existing oAuth2Settings that carry default roles or group mappings as legacy provisioning.
     * Runs once, guarded by an installation flag.
     */
    public void setupOAuthMapping() {
        // The flag read and the flag write below are saved together by the commit at the end of
        // this block.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            // Once the flag is set, later calls only commit.
            if (!installationFlags.isoAuth2MappingSetup()) {
                OAuth2Settings oAuth2Settings = getSettings().getoAuth2Settings();
                // Legacy provisioning is marked only when old settings exist and carry at least
                // one default role or group mapping. Null settings, or empty roles and mappings,
                // leave settings untouched, but the flag is still set.
                if (oAuth2Settings != null && (!CollectionUtil.isEmpty(oAuth2Settings.defaultRoles) || !MapUtils.isEmpty(oAuth2Settings.groupMappings))) {
                    // Deferred with onCommit, so the settings update runs only once the
                    // transaction that sets the flag commits.
                    ctxt.onCommit(() -> {
                            // The update lock is held from getNew through updateSettings and
                            // released by try-with-resources.
                            try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                                var settings = lockedSettings.getNew();
                                settings.getoAuth2Settings().legacyProvisioning = true;
                                getLogic().settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
                            }
                        });

                }
                // Set whether or not a settings change was queued, so this branch runs only once.
                installationFlags.setoAuth2MappingSetup(true);
            }
            ctxt.commit();
        }
    }

    /**
     * During upgrades, this will map existing oAuth2Settings to the realm settings.
     */
    public void setupOauth2RealmMapping() {
        // Same once-only pattern as setupOAuthMapping, guarded by a separate flag.
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            if (!installationFlags.isoAuth2RealmMappingSetup()) {

                // Keep a reference to existing oauth2 settings
                final OAuth2Settings oAuth2Settings = getSettings().getoAuth2Settings();

                // Runs once, after commit: moves the existing 'oAuth2Settings' into the realm settings
                // and then removes the oAuth2Settings.
                ctxt.onCommit(() -> {
                        // Edits the new copy obtained under the lock. The reference captured
                        // before the commit is only tested for null.
                        try (SettingsController.SettingsUpdateLock lockedSettings = getSettings().lockForUpdate()) {
                            Settings settings = lockedSettings.getNew();
                            OAuth2Settings oauthSettings = null;

                            if (oAuth2Settings != null) {
                                // The values migrated below come from the locked copy, not from
                                // the captured reference.
                                oauthSettings = settings.getoAuth2Settings();

                                // update issuer url and make old url fields null
                                String url = oauthSettings.endpointAuthorizeUrl;
                                // A URL made of X + "oauth2" + Y, with "oauth2" appearing once and
                                // Y not empty, splits into two parts and the issuer becomes X +
                                // "v2.0". A URL ending in "oauth2" gives one part, and two
                                // occurrences give three parts.
                                if (!StringUtil.isEmpty(url) && url.contains("oauth2")) {
                                    String[] parts = url.split("oauth2");
                                    // Only exactly two parts clear the old endpoint fields and
                                    // appIdClaim. Otherwise they stay, and issuerUrl keeps its
                                    // previous value.
                                    if (parts.length == 2) {
                                        oauthSettings.issuerUrl = parts[0] + "v2.0";
                                        oauthSettings.endpointAuthorizeUrl = null;
                                        oauthSettings.endpointKeysUrl = null;
                                        oauthSettings.endpointTokenUrl = null;
                                        oauthSettings.appIdClaim = null;
                                    }
                                }

                                // disable always force login
                                oauthSettings.loginPrompt = "select_account";

                                // response type is needed to gain access_token
                                oauthSettings.responseType = "id_token token";

                                // Null here means no issuer came from either the earlier settings
                                // or the split above. The migration still goes on to set up the
                                // realms.
                                if (oauthSettings.issuerUrl == null) {
                                    LOG.error("Unable to extract issuer url from endpointAuthorizeUrl : %s", oauthSettings.endpointAuthorizeUrl);
                                }
                            }

                            // Set up realms from the migrated oauth settings (may be null)
                            getLogic().getVdsAuthenticationManagerLogic().setUpRealms(settings, oauthSettings);

                            // lastly we remove the oAuth2Settings
                            settings.setoAuth2Settings(null);
                            // Saved before initialise so that the rebuilt services and realms read
                            // the migrated realm settings.
                            getLogic().settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);

                            // Re-run initialise oauth2 service with updated realm settings
                            initialise();

                            // Rebuild realms from the updated realm settings
                            getLogic().getVdsAuthenticationManagerLogic().buildRealms(getSettings().getRealmsSettings().realmsSettings);

                        }
                    });

                // Set in the same transaction whether or not old settings existed, so the
                // migration is queued at most once.
                installationFlags.setoAuth2RealmMappingSetup(true);
            }
            ctxt.commit();
        }
    }

    /**
     * Synchronized on this, the same lock as initialise, so iteration does not overlap the loop
     * that fills the map.
     */
    public synchronized void updateRoleMappings() {
        for (OAuth2Service service : services.values()) {
            service.updateRoleMappings();
        }
    }

    /**
     * Stop this system from running.
     * We stop processing the poller.
     */
    public void shutdown() {
        // The poller is stopped first, and then this instance stops receiving configuration
        // changes.
        autoProvisioningUserDisablePoller.stop();
        listeners.removeServerListener(this);
    }

    /**
     * Return the Authentication Credentials for the authenticationTokens issued by the OAuth Provider.
     *
     * @throws PssLoginException If we are unable to get the credentials from the token.
     */
    public AuthenticateCredentials getAuthCredentials(
        String realmId,
        AuthTokens authTokens,
        String visitBinding,
        boolean userAgreementConfirmed) throws PssLoginException {
        // An unknown realm fails with PssLoginException and INVALID_REALM, not UnknownAuthService.
        return requireLoginService(realmId).getAuthCredentials(authTokens, visitBinding, userAgreementConfirmed);
    }

    /**
     * Variant for the authorization-code callback, passing the returned code and state to the
     * realm's service.
     */
    public AuthenticateCredentials getAuthCredentials(
        String realmId,
        String oauthCode,
        String oauthState,
        String visitBinding,
        boolean userAgreementConfirmed) throws PssLoginException {
        return requireLoginService(realmId).getAuthCredentials(oauthCode, oauthState, visitBinding, userAgreementConfirmed);
    }

    /**
     * If the OAuth2 service configured for the provided realm exists, it is returned - else a PssLoginException will be
     * thrown.
     *
     * @throws PssLoginException if the realm is invalid.
     */
    private synchronized OAuth2Service requireLoginService(String realmId) throws PssLoginException {
        // Same lookup as requireService, but without logging and with the login exception type.
        final OAuth2Service oauth2Service = services.get(realmId);
        if (oauth2Service == null) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
        return oauth2Service;
    }

    /**
     * Have loginPermission given the provided groupRoles. We return true if the PssSubject given by the groupRoles
     * grants the permission.
     *
     * @throws PssLoginException If the OAuth2 service configured for realmId doesn't exist.
     */
    public boolean hasLoginPermission(String realmId, Map<String, GroupRole> groupRoles, PssPermission permission) throws PssLoginException {
        // Any Throwable from building roles or checking the permission, not only an unknown realm,
        // is reported as INVALID_REALM.
        try {
            // Roles come from the realm service's mapping of the given groupRoles.
            PssSubject subject = PssSubject.fromRoles(buildRoles(realmId, groupRoles));
            return havePermission(subject, permission);
        } catch (Throwable e) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * Same as the groupRoles variant, but roles are built from auto-provisioned groups.
     */
    public boolean hasLoginPermission(String realmId, Set<PssUserOrGroup> groups, PssPermission permission) throws PssLoginException {
        try {
            PssSubject subject = PssSubject.fromRoles(buildRolesFromAutoProvisioning(realmId, groups));
            return havePermission(subject, permission);
        } catch (Throwable e) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * Synchronized with initialise, so the lookup does not interleave with the map being filled.
     */
    public synchronized Set<PssRole> buildRolesFromAutoProvisioning(String realmId, Set<PssUserOrGroup> groups) throws UnknownAuthService {
        return requireService(realmId).buildRolesFromAutoProvisioning(groups);
    }

    public synchronized Set<PssRole> buildRoles(String realmId, Map<String, GroupRole> groupRoles) throws UnknownAuthService {
        return requireService(realmId).buildRoles(groupRoles);
    }

    /**
     * Unlike the role builders, this method is not synchronized.
     */
    public Set<PssUserOrGroup> buildSupervisions(String realmId, AuthenticateCredentials credentials) throws UnknownAuthService {
        return requireService(realmId).buildSupervisions(credentials);
    }

    private synchronized OAuth2Service requireService(String realmId) throws UnknownAuthService {
        OAuth2Service service = services.get(realmId);
        if (service == null) {
            // The warning is logged before throwing, so every unknown-realm lookup through this
            // method leaves a log entry.
            UnknownAuthService e = new UnknownAuthService(realmId);
            LOG.warn(e.getMessage());
            throw e;
        }
        return service;
    }

    /**
     * Returns true as soon as one service has a client secret, and false when the map is empty.
     */
    public boolean isAnyClientSecretUsed() {
        for (OAuth2Service service : services.values()) {
            if (service.hasClientSecret()) {
                return true;
            }
        }
        return false;
    }

    public void checkConfiguration(OAuth2Settings settings) throws Throwable {
        // Builds a throwaway service from the given settings and never adds it to the map.
        OAuth2Service testService = new OAuth2Service(logic, settings);
        // Invalid settings raise an Error whose message is the key errorCheckOAuth2Config.
        // Failures from initialise or keyCheck propagate to the caller unchanged.
        if (!testService.isValid()) {
            throw new Error("errorCheckOAuth2Config");
        }
        // The service is initialised before keyCheck runs.
        testService.initialise();
        testService.keyCheck();
    }

    public void storeAuthCredentials(String key, AuthenticateCredentials authCreds) {
        // A later put under the same key replaces the entry and restarts its five-minute expiry.
        cacheAuthCredentials.put(key, authCreds);
    }

    public void removeAuthCredentials(String key) {
        // The credentials can be removed explicitly once used, before they expire.
        cacheAuthCredentials.invalidate(key);
    }

    public AuthenticateCredentials getAuthCredentials(String key) {
        // Returns null when the key was never stored, was removed, expired five minutes after its
        // last write, or was evicted by the 100000-entry limit.
        return cacheAuthCredentials.getIfPresent(key);
    }

    Map<String, OAuth2Service> getServiceMappings() {
        // Returns the live map itself, not a copy.
        return services;
    }

    /**
     * Ends the user's identity-provider session as well. Returns the logout parameters for the user's realm,
     * or {@code null} for logins without a userToken or an unknown realm.
     */
    public AccountResource.OAuth2LogoutAdto logout(PssVisit visit) {
        // Logins without a userToken need no call to the identity provider, so null is returned.
        if (visit == null || visit.getUserToken() == null) {
            return null; // no user token — nothing to end at the identity provider
        }
        return logout(visit.getRealmId(), visit.getUserToken());
    }

    /**
     * Builds the logout request for the given realm and user. Returns {@code null} if the realm is unknown.
     */
    public AccountResource.OAuth2LogoutAdto logout(String realmId, OAuth2UserToken userToken) {
        // An unknown realm gives null instead of an exception. For a known realm, userToken must
        // be non-null because its idToken is read.
        OAuth2Service service = services.get(realmId);
        return (service != null) ? service.logout(userToken.idToken) : null;
    }
}
