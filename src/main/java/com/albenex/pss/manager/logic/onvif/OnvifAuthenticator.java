/*
 * Supplies passwords to WSS4J password callbacks for ONVIF requests and checks whether the current
 * caller may use an encoder profile, all driven by the RTSP auth mode in settings. authenticate
 * first matches the configured RTSP server user; in BASIC_WITH_ONVIF_AUTH mode it otherwise looks
 * up a per-user ONVIF secret and caches found users in a map guarded by its own monitor. update
 * and clear drop entries and bump a generation counter, so a lookup that began before an
 * invalidation does not store a stale entry. The other methods read only the copies made by
 * updateAuthSettings, so it must run again after settings change.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.onvif.nvt.Onvif;
import com.albenex.pss.onvif.nvt.OnvifEncoderProfile;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.security.SecurityContext;
import org.apache.wss4j.common.ext.WSPasswordCallback;

public class OnvifAuthenticator {

    /**
     * Result of one user lookup: the ONVIF secret, whether the user holds
     * RECORDER_VIEW_RTSP_OWNED, and the permission provider; with a null provider
     * hasViewPermission stays false.
     */
    class PssOnvifUser {

        public PssOnvifUser(String pssOnvifAuth, OnvifUserPermissionProvider permissionProvider) {
            this.pssOnvifAuth       = pssOnvifAuth;
            this.permissionProvider = permissionProvider;

            if (permissionProvider != null) {
                this.hasViewPermission  = logic.havePermission(permissionProvider.getSubject(), PssPermission.RECORDER_VIEW_RTSP_OWNED);
            }
        }

        String pssOnvifAuth;
        boolean hasViewPermission;
        OnvifUserPermissionProvider permissionProvider;

    }

    private final Logic logic;
    private final Map<String, PssOnvifUser> pssOnvifAuthUsers = new HashMap<>();
    /**
     * Incremented under the map lock by update and clear; authenticate compares it before caching
     * so an entry fetched across an invalidation is dropped.
     */
    private long cacheGeneration;

    private Settings.RtspAuthMode authMode;
    private boolean pssUserAuthenticatesProfiles;
    private String username;
    private String password;
    private boolean canAuthorizeAsUser;

    /**
     * Returned by getUsernameOrDefault when no RTSP server user is set; authenticate answers this
     * name with a random password so it cannot log in.
     */
    private static final String DEFAULT_USER = "1e1898f4";

    public OnvifAuthenticator(Logic logic) {
        this.logic = logic;
        updateAuthSettings();
    }

    /**
     * Only the map values are used; each changed user's cached entry is removed by its lowercased
     * name.
     */
    public void update(Map<Long, ConfigChangeInfo.UserChangeInfo> updatedUsers) {
        synchronized (pssOnvifAuthUsers) {
            cacheGeneration++;
            updatedUsers.values().forEach((uci) -> {
                pssOnvifAuthUsers.remove(PssUserOrGroup.getLowerUserName(uci.ug));
            });
        }
    }

    public void clear() {
        synchronized (pssOnvifAuthUsers) {
            cacheGeneration++;
            pssOnvifAuthUsers.clear();
        }
    }

    public void authenticate(WSPasswordCallback pc) {
        // The configured server user wins in every mode except NONE; the identifier is compared
        // exactly, not lowercased as in the branch below.
        if ((authMode != Settings.RtspAuthMode.NONE) && pc.getIdentifier().equals(username)) {
            pc.setPassword(password);

        } else if (authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
            final String username = PssUserOrGroup.getLowerUserName(pc.getIdentifier());

            if (DEFAULT_USER.equals(username)) {
                pc.setPassword(UUID.randomUUID().toString());
                return;
            }

            // Without the optional feature no password is set on the callback at all.
            if (!canAuthorizeAsUser) {
                return;
            }

            PssOnvifUser authUser = null;
            long generation;

            // Entry and generation are read together so the store below can tell whether update or
            // clear ran during the lookup.
            synchronized (pssOnvifAuthUsers) {
                authUser = pssOnvifAuthUsers.get(username);
                generation = cacheGeneration;
            }

            if (authUser == null) {
                PssUserOrGroup user = logic.userAndGroupLogic().findPssUser(username);

                // Unknown usernames are not cached, so only existing users are kept until update
                // or clear runs.
                if (user == null) {
                    authUser = new PssOnvifUser(null, null);

                } else {
                    authUser = new PssOnvifUser(
                        user.getPssOnvifAuth(),
                        new OnvifUserPermissionProvider(logic, user)
                    );
                }

                synchronized (pssOnvifAuthUsers) {
                    // Example: generation is read as 5, update runs during findPssUser and raises
                    // it to 6, so nothing is stored and the next call fetches again.
                    if (user != null && generation == cacheGeneration) {
                        pssOnvifAuthUsers.put(username, authUser);
                    }
                }
            }

            // A user without view permission gets a random password, so even the correct secret
            // does not match.
            if (authUser.hasViewPermission) {
                pc.setPassword(authUser.pssOnvifAuth);
            } else {
                pc.setPassword(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * When per-user channel auth is on, the caller passes only if they are the configured server
     * user (compared lowercased) or the profile lists them as operator for the RTSP outputs;
     * otherwise the ONVIF unauthorized fault is thrown.
     */
    public void authenticateProfile(OnvifEncoderProfile profile) {
        if (pssUserAuthenticatesProfiles) {
            final String user = getCurrentUsername();

            if ( ((StringUtil.isEmpty(username)
                || !PssUserOrGroup.getLowerUserName(username).equals(user))
                && ((user == null)
                || !profile.hasOperator(user, logic.getSettings().getRtspOutputs()))
                )) {
                    throw Onvif.onvifFaultUnauthorized();
            }
        }
    }

    public final void updateAuthSettings() {
        // authMode is read first because pssUserAuthenticatesProfiles is derived from it.
        this.authMode                   = logic.getSettings().getRtspAuthMode();
        this.pssUserAuthenticatesProfiles = ((authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH)
                && logic.getInitSettings().getOnvifUseAuthPerUserChannel());
        this.canAuthorizeAsUser         = PssOptionalFeature.hasOnvifPssAuth();

        this.username = logic.getSettings().getRtspServerUser();
        this.password = logic.getSettings().getRtspServerPass();
    }

    public boolean pssUserCanAuthenticateOnvif() {
        return (authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH);
    }

    public boolean requiresUserAuthentication() {
        return authMode != Settings.RtspAuthMode.NONE;
    }

    public boolean hasUsername() {
        return StringUtil.isNotEmpty(username);
    }

    public String getUsernameOrDefault() {
        return hasUsername() ? username : DEFAULT_USER;
    }

    /**
     * Must run on a thread handling a CXF message that carries a SecurityContext; returns the
     * lowercased principal name, or null when there is no principal.
     */
    public static String getCurrentUsername() {
        Message message = PhaseInterceptorChain.getCurrentMessage();
        SecurityContext ctx = message.get(SecurityContext.class);

        if (ctx.getUserPrincipal() != null) {
            return PssUserOrGroup.getLowerUserName(ctx.getUserPrincipal().getName());
        }

        return null;
    }

    /**
     * In BASIC_WITH_ONVIF_AUTH mode the name must match, lowercased, either the configured server
     * user or the current caller; every other mode accepts any name.
     */
    public boolean isValidUser(String user) {
        if (authMode == Settings.RtspAuthMode.BASIC_WITH_ONVIF_AUTH) {
            user = PssUserOrGroup.getLowerUserName(user);
            return (
                ((StringUtil.isEmpty(username)
                || !PssUserOrGroup.getLowerUserName(username).equals(user)) &&
                    !PssUserOrGroup.getLowerUserName(getCurrentUsername()).equals(user))
                ) ? false : true;
        }

        return true;
    }

    /**
     * Only cached users are found, and keys are lowercased names, so a name in another case
     * returns null; cached entries always have a provider because only existing users are stored.
     */
    public OnvifUserPermissionProvider getUserPermissionProvider(String username) {
        if (username != null) {
            PssOnvifUser authUser = null;

            synchronized (pssOnvifAuthUsers) {
                authUser = pssOnvifAuthUsers.get(username);
            }

            if (authUser != null) {
                return authUser.permissionProvider;
            }
        }

        return null;
    }

}
