package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.authslave.AuthSlaveManager;
import com.albenex.pss.authslave.AuthSlaveRequestDto;
import com.albenex.pss.authslave.AuthSlaveResponseDto;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The login realms of this server: built from the realm settings, mapping an identity a realm
 * authenticated (a Windows account, a certificate name, an OAuth2 or SAML user) to a user here,
 * and running Windows pass-through logins, locally through the auth helper process or through a
 * connected site that serves the realm.
 */
public class VdsAuthenticationManagerLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** How long a site may take for one Windows handshake step. */
    private static final long SITE_AUTH_TIMEOUT_MS = 10000;

    private volatile Map<String, VdsAuthenticationRealm> realms = Collections.emptyMap();
    private AuthSlaveManager authSlaveManager;
    private InitSettings initSettings;

    private VdsAuthenticationManagerLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * A manager with no realms yet; {@link #initialise} builds them.
     */
    public static VdsAuthenticationManagerLogic create(Logic logic, PssServerListenerSet listeners) {
        return new VdsAuthenticationManagerLogic(logic, listeners);
    }

    public void initialise(InitSettings initSettings, List<RealmSettings> realmsSettings) {
        this.initSettings = initSettings;
        buildRealms(realmsSettings);
    }

    /**
     * Mends stored realm settings that cannot be used as they are: a realm without an
     * identifier gets one, one without a visibility becomes visible. Saved and rebuilt only when
     * something changed.
     */
    public void fixRealmsSettingsConfiguration() {
        RealmsSettings current = logic.getSettings().getRealmsSettings();
        if (current == null || current.realmsSettings == null
                || current.realmsSettings.stream().noneMatch(VdsAuthenticationManagerLogic::needsFix)) {
            return;
        }
        logic.settingsLogic().updateSettings(settings -> {
            RealmsSettings rs = settings.getRealmsSettings();
            if (rs != null && rs.realmsSettings != null) {
                for (RealmSettings r : rs.realmsSettings) {
                    if (StringUtil.isEmpty(r.identifier)) {
                        r.identifier = UUID.randomUUID().toString();
                        LOG.info("Realm %s given identifier %s", r.name, r.identifier);
                    }
                    if (r.visibilityType == null) {
                        r.visibilityType = RealmSettings.RealmVisibilityType.VISIBLE;
                    }
                }
            }
        }, AuditSession.SYSTEM);
        buildRealms(logic.getSettings().getRealmsSettings().realmsSettings);
    }

    private static boolean needsFix(RealmSettings r) {
        return r != null && (StringUtil.isEmpty(r.identifier) || r.visibilityType == null);
    }

    /**
     * Certificate realms hold a list of CA certificates: a realm without one gets an empty list,
     * and each realm's list is checked, recording why it cannot be read (or clearing that).
     * Saved and rebuilt only when something changed.
     */
    public void addMultiCertificateInRealms() {
        RealmsSettings current = logic.getSettings().getRealmsSettings();
        if (current == null || current.realmsSettings == null
                || current.realmsSettings.stream().noneMatch(r -> r != null && certificateStateChanges(r))) {
            return;
        }
        logic.settingsLogic().updateSettings(settings -> {
            RealmsSettings rs = settings.getRealmsSettings();
            if (rs != null && rs.realmsSettings != null) {
                for (RealmSettings r : rs.realmsSettings) {
                    if (r.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH && r.caCertificates == null) {
                        r.caCertificates = new ArrayList<>();
                    }
                    r.caCertificateErrorMsg = certificateError(r);
                }
            }
        }, AuditSession.SYSTEM);
        buildRealms(logic.getSettings().getRealmsSettings().realmsSettings);
    }

    private static boolean certificateStateChanges(RealmSettings r) {
        return (r.authType == RealmSettings.RealmAuthType.CLIENT_CERT_AUTH && r.caCertificates == null)
                || !java.util.Objects.equals(r.caCertificateErrorMsg, certificateError(r));
    }

    private static String certificateError(RealmSettings r) {
        if (r.caCertificates == null || r.caCertificates.isEmpty()) {
            return null;
        }
        try {
            r.parseCaCertificates();
            return null;
        } catch (Exception e) {
            return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
    }

    /**
     * Starts the local Windows authentication helper ahead of the first login.
     */
    public synchronized void preConnect() {
        localAuthSlave().preConnect();
    }

    private synchronized AuthSlaveManager localAuthSlave() {
        if (authSlaveManager == null) {
            authSlaveManager = new AuthSlaveManager(initSettings != null ? initSettings : logic.getInitSettings());
        }
        return authSlaveManager;
    }

    /**
     * Rebuilds the realms from the settings; the connected sites serving each realm carry over.
     */
    public synchronized void buildRealms(List<RealmSettings> realmsSettings) {
        Map<String, VdsAuthenticationRealm> built = new LinkedHashMap<>();
        if (realmsSettings != null) {
            for (RealmSettings rs : realmsSettings) {
                if (rs != null && rs.identifier != null) {
                    built.put(rs.identifier, new VdsAuthenticationRealm(rs));
                }
            }
        }
        realms = Collections.unmodifiableMap(built);
        VdsLogic vdsLogic = logic.vdsLogic();
        if (vdsLogic != null && vdsLogic.getSiteManager() != null) {
            vdsLogic.getSiteManager().getSites().forEach(this::handleSession);
        }
        LOG.info("Built %d login realms", built.size());
    }

    /**
     * Moves legacy OAuth2 settings into a realm of the given settings when no OAuth2 realm
     * exists yet.
     */
    public void setUpRealms(Settings settings, OAuth2Settings oauthSettings) {
        RealmsSettings rs = settings.getRealmsSettings();
        if (rs == null) {
            rs = RealmsSettings.getEmpty();
            settings.setRealmsSettings(rs);
        }
        if (oauthSettings == null
                || rs.realmsSettings.stream().anyMatch(r -> r.authType == RealmSettings.RealmAuthType.OAUTH2)) {
            return;
        }
        RealmSettings realm = new RealmSettings();
        realm.identifier = "oauth2";
        realm.name = "OAuth2";
        realm.authType = RealmSettings.RealmAuthType.OAUTH2;
        realm.enabled = true;
        realm.oAuth2Settings = oauthSettings;
        rs.realmsSettings.add(realm);
        LOG.info("Moved OAuth2 settings into realm %s", realm.identifier);
    }

    public Map<String, VdsAuthenticationRealm> getRealms() {
        return realms;
    }

    /**
     * True when a realm of the type exists that is enabled (or any, with includeDisabled).
     */
    public boolean hasAuthRealm(RealmSettings.RealmAuthType type, boolean includeDisabled) {
        return !getRealmSettings(type, includeDisabled).isEmpty();
    }

    public List<RealmSettings> getRealmSettings(RealmSettings.RealmAuthType type, boolean includeDisabled) {
        List<RealmSettings> out = new ArrayList<>();
        for (VdsAuthenticationRealm r : realms.values()) {
            RealmSettings rs = r.getRealmSettings();
            if (rs.authType == type && (includeDisabled || rs.enabled)) {
                out.add(rs);
            }
        }
        return out;
    }

    /**
     * A site's session changed: the Windows realms it serves learn whether it is connected.
     */
    public void handleSession(VdsSiteController site) {
        boolean connected = site.getSession() != null && site.getAccount().isEnabled();
        for (VdsAuthenticationRealm r : realms.values()) {
            if (r.isServedBySite(site.getIdentifier())) {
                r.siteConnected(site.getId(), connected);
            } else {
                r.siteConnected(site.getId(), false);
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // user lookup
    // ----------------------------------------------------------------------------------------

    public PssUserOrGroup findUserForRealm(PssHibernateThreadContext ctxt, String identity, RealmSettings realm,
            boolean nameMapsToAuthenticationId, AtomicReference<String> usedName) {
        return findUserForRealm(ctxt, identity, realm, nameMapsToAuthenticationId, usedName, false, false);
    }

    /**
     * The user an authenticated identity maps to, or null. The realm's matcher (a regular
     * expression whose groups fill the username pattern, {1} for group 1 ...) is applied first
     * when it is on; otherwise the full name, then the name without a DOMAIN\ prefix or @domain
     * suffix is tried. With nameMapsToAuthenticationId the name is matched against the users'
     * authentication id instead of the username. usedName receives the name that matched (or the
     * last one tried). Deleted users are found only with includeDeleted, disabled ones only with
     * includeDisabled.
     */
    public PssUserOrGroup findUserForRealm(PssHibernateThreadContext ctxt, String identity, RealmSettings realm,
            boolean nameMapsToAuthenticationId, AtomicReference<String> usedName, boolean includeDeleted,
            boolean includeDisabled) {
        if (StringUtil.isEmpty(identity)) {
            return null;
        }
        for (String name : candidateNames(identity, realm)) {
            if (usedName != null) {
                usedName.set(name);
            }
            PssUserOrGroup user = nameMapsToAuthenticationId
                    ? findByAuthenticationId(ctxt, name, includeDeleted)
                    : ctxt.db.pssUsers.findUserByName(name, includeDeleted);
            if (user != null && (includeDisabled || user.isEnabled() || user.isDeleted())) {
                return user;
            }
        }
        return null;
    }

    private List<String> candidateNames(String identity, RealmSettings realm) {
        List<String> names = new ArrayList<>();
        if (realm != null && realm.usePassthroughLoginMatcher && !StringUtil.isEmpty(realm.passthroughLoginMatcher)) {
            Matcher m = Pattern.compile(realm.passthroughLoginMatcher, Pattern.CASE_INSENSITIVE).matcher(identity);
            if (m.matches()) {
                String pattern = StringUtil.isEmpty(realm.passthroughLoginUsername) ? "{0}" : realm.passthroughLoginUsername;
                String name = pattern;
                for (int g = m.groupCount(); g >= 0; g--) {
                    name = name.replace("{" + g + "}", m.group(g) == null ? "" : m.group(g));
                }
                names.add(name);
            }
            return names;
        }
        names.add(identity);
        int slash = identity.lastIndexOf('\\');
        int at = identity.indexOf('@');
        if (slash >= 0 && slash < identity.length() - 1) {
            names.add(identity.substring(slash + 1));
        } else if (at > 0) {
            names.add(identity.substring(0, at));
        }
        return names;
    }

    private PssUserOrGroup findByAuthenticationId(PssHibernateThreadContext ctxt, String id, boolean includeDeleted) {
        List<PssUserOrGroup> users = ctxt.getSession(false).createQuery(
                "from PssUserOrGroup u where lower(u.authenticationId) = lower(:id) order by u.id", PssUserOrGroup.class)
                .setParameter("id", id)
                .getResultList();
        return users.stream().filter(u -> includeDeleted || !u.isDeleted()).findFirst().orElse(null);
    }

    // ----------------------------------------------------------------------------------------
    // Windows pass-through
    // ----------------------------------------------------------------------------------------

    /**
     * Runs one step of a Windows (Negotiate/NTLM) login for the realm: locally through the auth
     * helper process, or through a connected site that serves the realm. Challenge headers are
     * copied to the response; the identity is returned once the handshake finished, otherwise
     * the login is refused.
     */
    public AuthProcessResponseDto authenticate(String realmId, HttpServletRequest request, HttpServletResponse response)
            throws PssLoginException {
        VdsAuthenticationRealm realm = realmId == null ? null : realms.get(realmId);
        if (realm == null) {
            realm = realms.values().stream()
                    .filter(r -> r.getRealmSettings().authType == RealmSettings.RealmAuthType.WINDOWS_AUTH && r.isAvailable())
                    .findFirst().orElse(null);
        }
        if (realm == null || realm.getRealmSettings().authType != RealmSettings.RealmAuthType.WINDOWS_AUTH) {
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM);
        }
        if (!realm.isAvailable()) {
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_REALM_FAILED, "Realm " + realm.getIdentifier() + " is not available");
        }
        AuthSlaveRequestDto req = new AuthSlaveRequestDto();
        req.method = request.getMethod();
        req.authHeader = request.getHeader("Authorization");
        req.remoteHost = request.getRemoteHost();
        req.remotePort = request.getRemotePort();
        req.contentLength = request.getContentLength();

        AuthSlaveResponseDto result = realm.getRealmSettings().useLocalAuth ? authenticateLocally(req) : authenticateAtSite(realm, req);
        if (result != null && result.responseHeaders != null) {
            result.responseHeaders.forEach((k, values) -> values.forEach(v -> response.addHeader(k, v)));
        }
        if (result == null || result.fqn == null) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_REALM_FAILED, "Windows authentication not complete");
        }
        AuthProcessResponseDto out = new AuthProcessResponseDto();
        out.fqn = result.fqn;
        out.groups = result.groups;
        return out;
    }

    private synchronized AuthSlaveResponseDto authenticateLocally(AuthSlaveRequestDto req) throws PssLoginException {
        try {
            return localAuthSlave().getWindowsIdentity(req);
        } catch (RuntimeException e) {
            throw new PssLoginException(ServerConnectionException.ConErr.AUTH_REALM_FAILED, "Windows authentication failed", e);
        }
    }

    private AuthSlaveResponseDto authenticateAtSite(VdsAuthenticationRealm realm, AuthSlaveRequestDto req) {
        VdsLogic vdsLogic = logic.vdsLogic();
        if (vdsLogic == null || vdsLogic.getSiteManager() == null) {
            return null;
        }
        for (Long siteId : realm.getConnectedSites()) {
            VdsClientSession session = vdsLogic.getSiteManager().getValidClientSession(siteId, false);
            if (session == null) {
                continue;
            }
            VdsClientEventResponse r = session.send(VdsClientEvent.Type.WINDOWS_AUTH, req, SITE_AUTH_TIMEOUT_MS);
            if (r instanceof VdsWindowsAuthResult w && r.isOk()) {
                return w.identity;
            }
            LOG.info("Site %d could not run Windows authentication: %s", siteId, r);
        }
        return null;
    }

    public synchronized void shutdown() {
        if (authSlaveManager != null) {
            authSlaveManager.shutdown();
            authSlaveManager = null;
        }
    }
}
