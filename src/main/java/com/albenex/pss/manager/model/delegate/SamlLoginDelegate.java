/*
 * Completes a SAML2 single sign-on login with the same flow as the OAuth2 delegate. It finds,
 * optionally creates or undeletes, and updates the realm's PSS user in one outer context, commits,
 * then calls the shared single sign-on login. Provisioning runs only when SAML auto-provisioning
 * is enabled for the realm. Group membership comes from a group claim read out of the SAML2
 * credentials and is mapped to PSS groups. The login permission is judged only from the roles of
 * the user's PSS groups. Permission failures roll back, commit an audit entry and throw
 * PssLoginException.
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
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.saml.SamlUserGroupsExtractor;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OAuth2Settings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.SamlSettings;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.pac4j.saml.credentials.SAML2AuthenticationCredentials;

public class SamlLoginDelegate {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    /**
     * Used only to build the audit logging parameters in doLog.
     */
    private final PssServerListenerSet listeners;

    public SamlLoginDelegate(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }

    /**
     * A full "PSS login" of the PSS user, after he was auto provisioned where provisioning is enabled.
     */
    public AuthenticateResult loginUser(LoginParams params) throws PssLoginException {
        SamlSettings samlSettings = params.realmSettings().samlSettings;
        boolean created = false;
        try (PssHibernateThreadContext ctxt = this.logic.getOuterContext(true)) {
            // There is no legacy mode for SAML; this one flag gates lookup, creation and all
            // updates.
            if (samlSettings.autoProvisioningEnabled) {
                AtomicReference<String> usedName = new AtomicReference<>();
                PssUserOrGroup user = logic.getVdsAuthenticationManagerLogic().findUserForRealm(ctxt,
                        params.credentials().getCredentials().getUsername(), params.realmSettings(),
                        nameMapsToAuthenticationId(samlSettings),
                        usedName, true, true);

                // Null and deleted users are handled alike; the login option decides whether they
                // are created, undeleted or left out.
                if (user == null || user.isDeleted()) {
                    Pair<PssUserOrGroup, Boolean> result = handleDeletedOrMissingUser(params, ctxt, user);
                    user = result.getLeft();
                    created = result.getRight();
                }

                // The user is null only in USER_MUST_EXIST mode; the login below still runs, with
                // created false.
                if (user != null) {
                    doUserUpdates(params, ctxt, user);
                    if (created) {
                        logic.userRelationsLogic().flushUpdates();
                    }
                }
            }
            // Commits provisioning before the context closes; the login call runs after it.
            ctxt.commit();
        }
        return this.logic.loginSingleSignonUser(params.formSsoCredentials(), params.machineName(), params.permission(),
                params.credentials().isUserAgreementConfirmed(), created, params.realmSettings(),
                params.credentials().getRequestedUrl(), params.credentials().getLoginUrlCode(),
                nameMapsToAuthenticationId(samlSettings), params.originUrl(), params.hasCustomUrlPrefix(),
                params.uiBundle());
    }

    private Pair<PssUserOrGroup, Boolean> handleDeletedOrMissingUser(LoginParams params,
                                                                     PssHibernateThreadContext ctxt,
                                                                     PssUserOrGroup user) throws PssLoginException {
        // Uses the SAML-specific setting, although it shares the OAuth2 option type and its cases.
        InitSettings.OAuth2UserLoginOption loginOption = this.logic.getInitSettings().getSamlUserLoginOption();
        switch (loginOption) {
            case USER_MUST_EXIST -> {
                return Pair.of((PssUserOrGroup) null, false);
            }
            case CREATE_WITH_DEFAULT_ROLE -> {
                PssUserOrGroup newUser = createOrUndeleteUserForSuccessfulSsoLogin(params, ctxt, user);
                return Pair.of(newUser, true);
            }
            default -> {
                // Any mode other than the two handled ones rolls back and aborts the login.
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
        if (!params.realmSettings().samlSettings.autoProvisioningEnabled &&
            !logic.oAuth2Logic().hasLoginPermission(params.realmSettings().identifier,
                params.credentials().getGroupRoles(), params.permission())) {
            // Rolls back pending changes so doLog commits only the audit entry, then rejects the
            // login.
            ctxt.rollback();
            AuditEntry event = this.logic.auditLogic().buildEventWithTranslations(
                    AuditEntryBuilder.create(new AuditSession(null, params.machineName())),
                    AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                    params.permission().getDescription(), params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User cannot access the system " + params.credentials().getCredentials().getUsername());
        }
        // Returns the deleted record for later revival when one exists, otherwise the freshly
        // built user.
        return Optional.ofNullable(user).orElse(createANewUser(params));
    }

    private PssUserOrGroup createANewUser(LoginParams params) {
        // The new user stays transient until updatePssUserOrGroup stores it.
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
        // Must follow configureGroupAndRoles, since the check reads the user's PSS groups,
        // including those just mapped from the SAML claim.
        throwExceptionIfMissingPermissions(params, user, ctxt);
        // get rid of the potentially cached user.
        if (!user.isTransient()) {
            ctxt.db.pssUsersAndGroups.evict(user);
        }

        // Revives a deleted or disabled account on every login that passes the permission check.
        setUserEnabled(user);

        if (params.credentials().getoAuthName() != null) {
            user.setDisplayName(params.credentials().getoAuthName());
        }

        // Hands the updated user, new or existing, to the user logic for storage in the open
        // context.
        logic.userAndGroupLogic().updatePssUserOrGroup(user, null, null, true);
    }

    /**
     * Check if the assigned PSS roles are matching the required permissions of the login
     */
    private void throwExceptionIfMissingPermissions(LoginParams params, PssUserOrGroup user,
                                                    PssHibernateThreadContext ctxt) throws PssLoginException {
        // Failure handling stays here; callers only see the PssLoginException.
        if (!hasLoginPermission(params, user)) {
            ctxt.rollback();
            AuditEntry event = logic.auditLogic().buildEventWithTranslations(
                    AuditEntryBuilder.create(new AuditSession(null, params.machineName())),
                    AuditTemplateType.LOGIN_FAILED_NO_PERMISSION,
                    params.permission().getDescription(), params.credentials());
            doLog(event, ctxt);
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User cannot access the system " + params.credentials().getCredentials().getUsername());
        }
    }

    /**
     * Unlike the OAuth2 delegate, this never looks at the provider's group roles; only roles
     * reachable through the user's PSS groups count.
     */
    private boolean hasLoginPermission(LoginParams params, PssUserOrGroup user) throws PssLoginException {
        // permissions requested by the  login
        PssPermission permissions = params.permission();
        // roles for the user
        Set<PssRole> roles = new HashSet<>();
        // Merges the role sets of all groups into one set. For example, groups granting roles A
        // and B, and B and C, give A, B and C. A user with no groups gets an empty set and a
        // subject with no roles.
        user.getUserGroups().forEach(g -> roles.addAll(logic.userAndGroupLogic().getRolesForUser(g)));
        // create subject from all roles
        PssSubject subject = PssSubject.fromRoles(roles);
        // check permissions
        return logic.havePermission(subject, permissions);
    }

    /**
     * Check that the user is enabled, and if not - re-enabled. (Or, resurrected)
     */
    private void setUserEnabled(PssUserOrGroup user) {
        if (user.isDeleted()) {
            LOG.info("Undelete user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso);
        }
        if (!user.isEnabled()) {
            LOG.info("Re-enable user %s", user.getUsername());
            user.addOriginFlag(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso);
        }

        // Always sets ENABLED after recording which revival flags apply.
        user.updateState(PssUserOrGroup.PssUserState.ENABLED);
    }

    /**
     * @param params Login param containing the SAML2 credentials
     * @param user The user currently being logged in
     */
    private void configureGroupAndRoles(LoginParams params, PssUserOrGroup user) {
        RealmSettings realmSettings = params.realmSettings();
        // Without auto-provisioning or any mapping entries, group membership is left untouched.
        if (!realmSettings.samlSettings.autoProvisioningEnabled
                || realmSettings.samlSettings.autoProvisioningGroupMappings == null
                || realmSettings.samlSettings.autoProvisioningGroupMappings.isEmpty()) {
            return;
        }

        SamlUserGroupsExtractor groupsExtractor = new SamlUserGroupsExtractor();
        // The group names come from the claim named in the realm's settings, read from the raw
        // SAML2 credentials.
        List<String> groups = groupsExtractor.getFromCredentialsForRealm(
                params.realmSettings().samlSettings.groupClaim, params.saml2Credentials());
        groups.forEach(group ->
                tryAndAddAutoProvisionGroupsToUser(params.realmSettings(), user, group));
    }

    private void tryAndAddAutoProvisionGroupsToUser(RealmSettings realm, PssUserOrGroup user, String oAuthGroup) {
        // Unmapped SAML groups are only logged, and PSS groups missing from the system are skipped
        // with a warning; memberships are only added.
        List<String> vmexGroups = realm.samlSettings.autoProvisioningGroupMappings.get(oAuthGroup);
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

    private boolean nameMapsToAuthenticationId(SamlSettings samlSettings) {
        // SAML settings reuse the OAuth2 claim-mapping enum; the result steers both the user
        // lookup and the final login.
        return samlSettings.userClaimMapping == OAuth2Settings.UserClaimMapping.AUTHENTICATION_ID;
    }

    private void doLog(AuditEntry entry, PssHibernateThreadContext ctxt) {
        LogicLoggerDelegate.LoggerDelegateParams params = new LogicLoggerDelegate.LoggerDelegateParams(
                ctxt.db.auditEntries, ctxt.db.auditLogTranslations,
                logic.replicationLogic(), listeners);
        new LogicLoggerDelegate().doLog(entry, entry.getAuditLogTranslations(), true, params);
        // Commits at once so the audit entry survives the rollback done just before.
        ctxt.commit();
    }

    public record LoginParams(AuthenticateCredentials credentials, SAML2AuthenticationCredentials saml2Credentials,
                              RealmSettings realmSettings, String machineName,
                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                              UiBundle.Accessor uiBundle) {
        /**
         * Fills only fqn, taken from the username; the SAML2 credentials are not copied in.
         */
        AuthProcessResponseDto formSsoCredentials() {
            AuthProcessResponseDto ssoCredentials = new AuthProcessResponseDto();
            ssoCredentials.fqn = credentials().getCredentials().getUsername();
            return ssoCredentials;
        }
    }
}
