/*
 * Completes an OAuth2 single sign-on login. Inside one outer database context it looks up the
 * realm's PSS user. It can create or undelete that user, then syncs groups, roles, supervisions,
 * state and display name, and checks the requested permission. It then commits and hands off to
 * the shared single sign-on login. The lookup and updates run only when the realm has legacy
 * provisioning or auto-provisioning enabled; otherwise the context is committed untouched. A
 * permission failure rolls back pending user changes, commits a LOGIN_FAILED_NO_PERMISSION audit
 * entry in the same context and throws PssLoginException.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.OAuth2Logic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;

public class OAuth2LoginDelegate {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    /**
     * Used only to build the audit logging parameters in doLog.
     */
    private final PssServerListenerSet listeners;

    public OAuth2LoginDelegate(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }

    /**
     * A full "PSS login" of the PSS user, after he was auto provisioned where provisioning is enabled.
     */
    public AuthenticateResult loginUser(LoginParams params) throws PssLoginException {
        // Read once; it decides whether provisioning runs at all and how the username is matched,
        // both here and in the final login call.
        OAuth2Settings oAuth2Settings = params.realmSettings().oAuth2Settings;
        boolean created = false;
        // The context is closed by try-with-resources on every path, including after the
        // rollback-then-commit done by the permission failure paths.
        try (PssHibernateThreadContext ctxt = this.logic.getOuterContext(true)) {
            if (oAuth2Settings.legacyProvisioning || oAuth2Settings.autoProvisioningEnabled) {
                AtomicReference<String> usedName = new AtomicReference<>();
                // The result may be null (no match) or a deleted record; both cases go through
                // handleDeletedOrMissingUser.
                PssUserOrGroup user = this.logic.getVdsAuthenticationManagerLogic().findUserForRealm(ctxt,
                        params.credentials().getCredentials().getUsername(), params.realmSettings(),
                        nameMapsToAuthenticationId(oAuth2Settings),
                        usedName, true, true);

                if (user == null || user.isDeleted()) {
                    Pair<PssUserOrGroup, Boolean> result = handleDeletedOrMissingUser(params, ctxt, user);
                    user = result.getLeft();
                    // created becomes true both for a brand-new user and for an undeleted one,
                    // because handleDeletedOrMissingUser returns true for either under
                    // CREATE_WITH_DEFAULT_ROLE.
                    created = result.getRight();
                }

                // The user is null here only in USER_MUST_EXIST mode; updates are then skipped,
                // but the single sign-on login below is still attempted with created false.
                if (user != null) {
                    doUserUpdates(params, ctxt, user);
                    if (created) {
                        // Pending user relation updates are flushed only for users created or
                        // undeleted in this call.
                        this.logic.userRelationsLogic().flushUpdates();
                    }
                }
            }
            // Provisioning changes are committed before the context closes, and the login call
            // below runs outside it.
            ctxt.commit();
        }
        // The SSO credentials carry only the username as fqn; the created flag and the
        // name-mapping choice are passed through from the provisioning step.
        return this.logic.loginSingleSignonUser(params.formSsoCredentials(), params.machineName(), params.permission(),
                params.credentials().isUserAgreementConfirmed(), created, params.realmSettings(),
                params.credentials().getRequestedUrl(), params.credentials().getLoginUrlCode(),
                nameMapsToAuthenticationId(oAuth2Settings), params.originUrl(), params.hasCustomUrlPrefix(),
                params.uiBundle());
    }

    private Pair<PssUserOrGroup, Boolean> handleDeletedOrMissingUser(LoginParams params,
                                                                     PssHibernateThreadContext ctxt,
                                                                     PssUserOrGroup user) throws PssLoginException {
        // The mode comes from global init settings, not from the realm, so it applies to every
        // OAuth2 realm alike.
        InitSettings.OAuth2UserLoginOption loginOption = this.logic.getInitSettings().getOAuth2UserLoginOption();
        switch (loginOption) {
            case USER_MUST_EXIST -> {
                // Any deleted record that was found is dropped, so a deleted user is not undeleted
                // in this mode.
                return Pair.of(null, false);
            }
            case CREATE_WITH_DEFAULT_ROLE -> {
                PssUserOrGroup newUser = createOrUndeleteUserForSuccessfulSsoLogin(params, ctxt, user);
                return Pair.of(newUser, true);
            }
            default -> {
                // Any other mode rolls back the context before the exception leaves loginUser.
                ctxt.rollback();
                throw new UnsupportedOperationException("Login mode " + loginOption +
                        " is currently not supported.");
            }
        }
    }

    /**
     * Either creates a new user, or undeletes an existing one.
     */
    private PssUserOrGroup createOrUndeleteUserForSuccessfulSsoLogin(LoginParams params,
                                                                     PssHibernateThreadContext ctxt,
                                                                     PssUserOrGroup user)
            throws PssLoginException {

        // Special case to prevent a user from logging in, if he's not configured to be for the auto-provisioning
        // and has no permissions
        if (!params.realmSettings.oAuth2Settings.autoProvisioningEnabled
                && !this.logic.oAuth2Logic().hasLoginPermission(params.realmSettings().identifier,
                params.credentials().getGroupRoles(), params.permission())) {
            // The rollback discards pending changes first, so the only thing doLog commits is the
            // audit entry. The check uses only the provider's group roles, since no PSS groups
            // have been assigned yet.
            ctxt.rollback();
            AuditEntry event = this.logic.auditLogic().buildEventWithTranslations(
                    AuditEntryBuilder.create(new AuditSession(null, params.machineName())),
                    AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                    params.permission().getDescription(), params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User cannot access the system " + params.credentials().getCredentials().getUsername());
        }
        // Returns the deleted record when one was passed in, which setUserEnabled later revives;
        // with null it returns the newly built user.
        return Optional.ofNullable(user).orElse(createANewUser(params));
    }

    private PssUserOrGroup createANewUser(LoginParams params) {
        // The new user is transient until updatePssUserOrGroup stores it, which is why
        // doUserUpdates skips eviction for it.
        PssUserOrGroup newUser = PssUserOrGroup.user(params.credentials().getCredentials(), "");
        newUser.addOriginFlag(PssUserOrGroup.OriginFlag.auto_provisioned);
        return newUser;
    }

    /**
     * Does minor updates of the users settings, like group membership, state and display name.
     */
    private void doUserUpdates(LoginParams params,
                               PssHibernateThreadContext ctxt,
                               PssUserOrGroup user) throws PssLoginException {
        // Needs to be first, as this assigns the user to groups, which contain roles
        configureGroupAndRoles(params, user);
        // Runs after groups are assigned and before any state or name change, so a rejected login
        // leaves no user changes behind once rollback runs.
        throwExceptionIfMissingPermissions(params, user, ctxt);
        // get rid of the potentially cached user.
        if (!user.isTransient()) {
            ctxt.db.pssUsersAndGroups.evict(user);
        }

        // This runs for every provisioned login, so a disabled or deleted account is revived
        // whenever it passes the permission check.
        setUserEnabled(user);

        // The display name is overwritten only when the provider supplied one; otherwise the
        // stored name stays.
        if (params.credentials().getoAuthName() != null) {
            user.setDisplayName(params.credentials().getoAuthName());
        }

        // Hands the changed user, new or existing, to the user logic so the updates are stored in
        // the open context.
        this.logic.userAndGroupLogic().updatePssUserOrGroup(user, null, null, true);
    }

    /**
     * Check if the assigned PSS roles are matching the required permissions of the login
     */
    private void throwExceptionIfMissingPermissions(LoginParams params, PssUserOrGroup user,
                                                    PssHibernateThreadContext ctxt) throws PssLoginException {
        // On failure the rollback and audit happen here, so callers see only the
        // PssLoginException.
        if (!hasLoginPermission(params, user)) {
            ctxt.rollback();
            AuditEntry event = this.logic.auditLogic().buildEventWithTranslations(
                    AuditEntryBuilder.create(new AuditSession(null, params.machineName)),
                    AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                    params.permission.getDescription(), params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User cannot access the system " + params.credentials().getCredentials().getUsername());
        }
    }

    /**
     * Access is granted by either source. If the provider's group roles already allow the
     * permission, the PSS groups are not consulted. Otherwise the user's PSS groups decide,
     * including any just added by configureGroupAndRoles.
     */
    private boolean hasLoginPermission(LoginParams params, PssUserOrGroup user) throws PssLoginException {
        RealmSettings realmSettings = params.realmSettings();
        AuthenticateCredentials credentials = params.credentials();
        PssPermission permissions = params.permission();

        // When the access granted via the OAuth2 groups
        if (this.logic.oAuth2Logic().hasLoginPermission(realmSettings.identifier, credentials.getGroupRoles(),
                permissions)) {
            return true;
        }

        return this.logic.oAuth2Logic().hasLoginPermission(realmSettings.identifier, user.getUserGroups(),
                permissions);
    }

    /**
     * Check that the user is enabled, and if not - re-enabled. (Or, resurrected)
     */
    private void setUserEnabled(PssUserOrGroup user) {
        // Both flags are recorded before the state change below, because after updateState these
        // checks could no longer tell what was revived.
        if (user.isDeleted()) {
            LOG.info("Undelete user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso);
        }
        if (!user.isEnabled()) {
            LOG.info("Re-enable user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
        }

        // Always sets ENABLED, so a user that was both deleted and disabled gets both origin flags
        // and comes back enabled.
        user.updateState(PssUserOrGroup.PssUserState.ENABLED);
    }

    /**
     * Add user to groups based on their OAuth 2 permissions.
     * In the legacy cases it assigns the OAuth2 roles and supervisions to a user.
     * In the new Auto provisioning cases it assigns a set of user to groups delivered by the OAuth2 through the binding
     * settings.
     */
    private void configureGroupAndRoles(LoginParams params, PssUserOrGroup user) throws PssLoginException {
        try {
            OAuth2Settings oAuth2Settings = params.realmSettings().oAuth2Settings;
            // Legacy provisioning wins over auto-provisioning. Auto-provisioning needs a non-empty
            // mapping table and at least one provider group; when neither branch applies, groups
            // and roles are left unchanged.
            if (oAuth2Settings.legacyProvisioning) {
                configureForLegacyCase(params, user);
            } else if (oAuth2Settings.autoProvisioningEnabled
                    && oAuth2Settings.autoProvisioningGroupMappings != null
                    && !oAuth2Settings.autoProvisioningGroupMappings.isEmpty()
                    && !params.credentials.getAutoProvisioningOAuthGroups().isEmpty()) {
                configureForAutoProvisioningCase(params, user, params.realmSettings);
            }
        } catch (OAuth2Logic.UnknownAuthService ex) {
            // Reports an unknown auth service raised while building roles or supervisions as an
            // invalid realm login error.
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_REALM, "Unknown auth service");
        }
    }

    /**
     * @param params Login param containing the OAuth 2 groups
     * @param user The user currently being logged in
     */
    private void configureForLegacyCase(LoginParams params,
                                        PssUserOrGroup user) throws OAuth2Logic.UnknownAuthService {
        // role
        user.updateRoles(this.logic.oAuth2Logic()
                .buildRoles(params.realmSettings().identifier, params.credentials().getGroupRoles()));
        // supervisions
        Set<PssUserOrGroup> newSupervisedUsers = this.logic.oAuth2Logic()
                .buildSupervisions(params.realmSettings().identifier, params.credentials());
        // make sure that we don't just remove all supervisons and add back the same ones.
        if (!CollectionUtil.matches(user.getSupervisedUsers(), newSupervisedUsers)) {
            // The same collection instance is cleared and refilled rather than replaced.
            user.getSupervisedUsers().clear();
            user.getSupervisedUsers().addAll(newSupervisedUsers);
        }
    }

    private void configureForAutoProvisioningCase(LoginParams params,
                                                  PssUserOrGroup user,
                                                  RealmSettings realm) {
        // Groups are only ever added here; memberships the provider no longer reports are not
        // removed.
        params.credentials.getAutoProvisioningOAuthGroups().forEach(oAuthGroup ->
                tryAndAddAutoProvisionGroupsToUser(realm, user, oAuthGroup));
    }

    private void tryAndAddAutoProvisionGroupsToUser(RealmSettings realm, PssUserOrGroup user, String oAuthGroup) {
        // For example, a mapping of admins to Ops and Audit adds both PSS groups if they exist. A
        // provider group with no entry is only logged.
        List<String> vmexGroups = realm.oAuth2Settings.autoProvisioningGroupMappings.get(oAuthGroup);
        if (vmexGroups != null) {
            vmexGroups.forEach(vmexGroup -> {
                PssUserOrGroup autoProvisionGroup =
                        logic.userAndGroupLogic().findPssGroup(vmexGroup, false);
                if (autoProvisionGroup != null) {
                    user.getUserGroups().add(autoProvisionGroup);
                } else {
                    LOG.warn("Group '%s' not found for auto provisioning", vmexGroup);
                }
            });
        } else {
            LOG.warn("No group mappings found for OAuth group '%s'", oAuthGroup);
        }
    }

    private boolean nameMapsToAuthenticationId(OAuth2Settings oAuth2Settings) {
        // The same flag controls matching in findUserForRealm and in the final single sign-on
        // login.
        return oAuth2Settings.userClaimMapping == OAuth2Settings.UserClaimMapping.AUTHENTICATION_ID;
    }

    private void doLog(AuditEntry entry, PssHibernateThreadContext ctxt) {
        // The audit entry and its translations are written through the open context's tables, with
        // replication and listeners passed along.
        LogicLoggerDelegate.LoggerDelegateParams params = new LogicLoggerDelegate.LoggerDelegateParams(
                ctxt.db.auditEntries, ctxt.db.auditLogTranslations,
                this.logic.replicationLogic(), this.listeners);
        new LogicLoggerDelegate().doLog(entry, entry.getAuditLogTranslations(), true, params);
        // Commits right away so the audit entry is stored even though the user changes were rolled
        // back just before.
        ctxt.commit();
    }

    public record LoginParams(AuthenticateCredentials credentials, RealmSettings realmSettings, String machineName,
                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                              UiBundle.Accessor uiBundle) {
        /**
         * Only fqn is filled, taken from the credentials' username; the other fields keep their
         * defaults.
         */
        AuthProcessResponseDto formSsoCredentials() {
            AuthProcessResponseDto ssoCredentials = new AuthProcessResponseDto();
            ssoCredentials.fqn = credentials().getCredentials().getUsername();
            return ssoCredentials;
        }
    }
}
