package com.albenex.pss.manager.model;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PasswordChangeRequiredException;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PasswordComplexityLogic;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.authentication.TwoFactorAuthenticationLogic;
import com.albenex.pss.manager.logic.authentication.UserAndGroupLogic;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.delegate.LicenseAgreementDelegate;
import com.albenex.pss.manager.model.delegate.OAuth2LoginDelegate;
import com.albenex.pss.manager.model.delegate.SsoLoginDelegate;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.Log;

import jakarta.persistence.OptimisticLockException;
import org.hibernate.StaleObjectStateException;

/**
 * Implementation of the Logic interface for handling business logic.
 */
public class LogicImpl implements Logic {
    private static final Log LOG = Log.makeLog();

    private PssDatabase db;
    /**
     * Listeners are created with this instance and handed to each login delegate.
     */
    private PssServerListenerSet listeners = new PssServerListenerSet(this);
    private UiBundle.Accessor serverBundle;

    private TwoFactorAuthenticationLogic twoFactorAuthenticationLogic;

    private AuditLogic auditLogic;
    private UserAndGroupLogic userAndGroupLogic;
    private PasswordComplexityLogic passwordComplexityLogic;

    @Override
    public AuthenticateResult loginOAuth2User(AuthenticateCredentials credentials, RealmSettings realmSettings, String machineName,
                                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle) throws PssLoginException {
        OAuth2LoginDelegate.LoginParams params = new OAuth2LoginDelegate.LoginParams(credentials, realmSettings, machineName,
                permission, originUrl, hasCustomUrlPrefix, uiBundle);
        return new OAuth2LoginDelegate(this, listeners).loginUser(params);
    }

    @Override
    public AuthenticateResult loginPssUser(AuthenticateCredentials credentials, String machineName, PssPermission pssPermission,
                                           String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) throws PssLoginException {
        AuthenticateResult result = doLoginPssUser(credentials, machineName, pssPermission, originUrl, hasCustomUrlPrefix, uiBundle);
        // Commits the audit entries and login statistics written during validation. Failure paths
        // inside doLoginPssUser commit on their own before throwing.
        HibernateContext.commit();

        return result;
    }

    @Override
    public AuthenticateResult loginPssUserForRtsp(AuthenticateCredentials credentials, String machineName) throws PssLoginException {
        // Any one of the three RTSP view permissions is enough. Origin URL, URL prefix flag and UI
        // bundle are only passed on to the login email step, so RTSP supplies null and false for
        // them.
        AuthenticateResult result = doLoginPssUser(credentials, machineName,
                LoginAuditEventType.RTSP_LOGIN, null, false,null,
                PssPermission.RECORDER_VIEW_RTSP_OWNED, PssPermission.RECORDER_VIEW_RTSP_SUPERVISED, PssPermission.RECORDER_VIEW_RTSP_ALL);
        HibernateContext.commit();

        return result;
    }

    @Override
    public AuthenticateResult loginSingleSignonUser(AuthProcessResponseDto windowsIdentity, String machineName, PssPermission permission,
                                                    boolean userAgreementConfirmed,
                                                    boolean created, RealmSettings realmSettings, String requestedUrl, String loginUrlCode,
                                                    boolean nameMapsToAuthenticationId, String originUrl,
                                                    boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle)
                                                    throws PssLoginException {
        SsoLoginDelegate.SsoLoginParams params = new SsoLoginDelegate.SsoLoginParams(windowsIdentity,
                machineName, permission, userAgreementConfirmed, created, realmSettings,
                requestedUrl, loginUrlCode, nameMapsToAuthenticationId, originUrl,
                hasCustomUrlPrefix, uiBundle);

        return new SsoLoginDelegate(this, listeners, new LicenseAgreementDelegate(this, listeners))
                                .loginSingleSignonUser(params);
    }

    @Override
    public AuthenticateResult loginClientCertificateUser(String originalName, String machineName, String usedName,
                                                         PssUserOrGroup user, PssPermission permission,
                                                         boolean userAgreementConfirmed, boolean created,
                                                         String requestedUrl)
                                                         throws PssLoginException {
        // No matching user was supplied, so don't allow login
        if (user == null) {
            // There is no audit user yet, so the failure is recorded against the system session.
            auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.LOGIN_FAILED_USERNAME_NO_MATCH, originalName);
            throw new PssLoginException(ServerConnectionException.ConErr.INVALID_USER_ACCOUNT, "No user found for " + originalName);
        }

        LOG.info("Client Cert login: user mapped to %s => %s => %s", originalName, usedName, user);

        try (PssHibernateThreadContext ctxt = getContext()) {
            // Create audit user and session
            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
            AuditSession auditSession = new AuditSession(auditUser, machineName);

            // Audit if needed
            if (created) {
                // The add is audited only when the caller reports that the user or group was just
                // created for this certificate.
                AuditTemplateType auditTemplateType = user.isGroup() ? AuditTemplateType.PSS_CERT_USER_GROUP_ADD : AuditTemplateType.PSS_CERT_USER_ADD;
                auditLogic().logAudit(AuditEntryBuilder.create(auditSession), auditTemplateType, usedName);
            }

            // Check permissions
            PssSubject subject = userAndGroupLogic.getSubject(user);

            if (!havePermission(subject, permission)) {
                auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION, originalName);
                // Committed before throwing so the failed-login audit entry is kept.
                ctxt.commit();
                throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                        "User does not have permissions to login : " + auditUser);
            }

            // Check license agreement and update stats
            LicenseAgreementDelegate.LicenseLoggingParams loggingParams = new LicenseAgreementDelegate.LicenseLoggingParams
                    (db.auditEntries, db.auditLogTranslations, db.pssUserStats, auditSession);


            // Unlike password login, the agreement check and the statistics update happen together
            // here, since no further checks follow.
            new LicenseAgreementDelegate(this, listeners).checkLicenseAgreementAndUpdateLoginStats(loggingParams,
                    subject, userAgreementConfirmed);

            // Return the result
            AuthenticateResult authResult = new AuthenticateResult(auditUser, user, false);
            // The successful login is audited after the statistics update, then everything is
            // committed in one go.
            auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_CERT_LOGIN, originalName);
            ctxt.commit();
            return authResult;
        }
    }

    @Override
    public AuditUser getAuditEntryUser(PssUserOrGroup pssUser, DomainUser domainUser) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            AuditUser user = db.auditUsers.findOrCreate(pssUser, domainUser);
            ctxt.commit();
            return user;
        }
    }

    @Override
    public AuditUser getAuditEntryUser(AuditUserMetadata userMetadata) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            AuditUser user = db.auditUsers.findOrCreate(userMetadata);
            ctxt.commit();
            return user;
        }
    }

    @Override
    public AuditSession getAuditSession(AuditSessionMetadata sessionMetadata, VdsSiteController fromSite, boolean fromCentre) {
        // With no metadata the session belongs to the system user and has no machine name.
        AuditUser user = sessionMetadata == null ? AuditUser.SYSTEM_USER : getAuditEntryUser(sessionMetadata);
        String machineName = sessionMetadata == null ? null : sessionMetadata.getClient();
        // The site name is joined onto the client name first, and the central proxy name is joined
        // outermost. For example, client "pc" from site "A" via the centre becomes join(central
        // name, join("A", "pc")).
        if (fromSite != null) {
            machineName = AuditSession.join(fromSite.getName(), machineName);
        }
        if (fromCentre) {
            machineName = AuditSession.join(serverBundle.getString(UiBundle.Key.CentralProxyName), machineName);
        }
        return new AuditSession(user, machineName);
    }

    /**
     * Ordinary logins use the LOGIN audit event type and accept exactly one permission.
     */
    private AuthenticateResult doLoginPssUser(AuthenticateCredentials credentials, String machineName,
                                              PssPermission permission, String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle) throws PssLoginException {
        return doLoginPssUser(credentials, machineName, LoginAuditEventType.LOGIN, originUrl, hasCustomUrlPrefix, uiBundle, permission);
    }


    /**
     * Checks run in a fixed order: credentials, permissions, licence agreement, expired password,
     * temporary password. Each rejection writes its own audit entry, clears the audit flag,
     * commits and throws. Login statistics are only updated once every check has passed.
     */
    private AuthenticateResult doLoginPssUser(AuthenticateCredentials credentials, String machineName,
                                              LoginAuditEventType loginAuditEventType,
                                              String originUrl, boolean hasCustomUrlPrefix,
                                              UiBundle.Accessor uiBundle, PssPermission... permissions)
            throws PssLoginException {
        // Concurrent updates of the user during validation fail the login
        AuthenticateResult authResult;
        // Credential validation updates the user row, so a concurrent update of the same user
        // surfaces as an optimistic-lock failure. It is reported as a generic login error instead
        // of leaking the persistence exception.
        try {
            authResult = validatePssUserCredentials(credentials, loginAuditEventType, machineName);
        } catch (OptimisticLockException | StaleObjectStateException e) {
            throw new PssLoginException(ServerConnectionException.ConErr.LOGIN_ERROR, "Too many user login attempts");
        }

        AuditUser auditUser = authResult.getAuditUser();
        PssUserOrGroup user = authResult.getPssUser();
        AuditSession auditSession = new AuditSession(auditUser, machineName);

        // Check permissions: any one of the given permissions is enough
        PssSubject subject = userAndGroupLogic.getSubject(user);

        // The varargs permissions are alternatives: holding any one of them is enough. An empty
        // list leaves this false, so the login is always refused.
        boolean hasPermission = false;
        for (PssPermission p : permissions) {
            if (havePermission(subject, p)) {
                hasPermission = true;
                break;
            }
        }

        if (!hasPermission) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_USER_NO_PERMISSION,
                    AuditTemplateType.RTSP_LOGIN_FAILED_USER_NO_PERMISSION, credentials);
            // The failure has just been audited, so the caller must not audit this result again.
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                    "User does not have permissions to login : " + credentials);
        }

        LicenseAgreementDelegate licenseAgreementDelegate = new LicenseAgreementDelegate(this, listeners);
        LicenseAgreementDelegate.LicenseLoggingParams params = new LicenseAgreementDelegate.LicenseLoggingParams(db.auditEntries,
                db.auditLogTranslations, db.pssUserStats, auditSession);

        // Check license agreement
        PssUserStats userStats = licenseAgreementDelegate.checkLicenseAgreement(params, subject,
                credentials.isUserAgreementConfirmed());

        // Check password needs changing.
        PasswordComplexity complexity = passwordComplexityLogic.getPasswordComplexity(subject);
        // Expiry is checked before the temporary-password flag, so a user whose password is both
        // expired and temporary gets the expired message. While the temporary in-memory password
        // is in use, neither check forces a change.
        if (complexity.isPasswordExpired(user, subject.isAdmin()) &&
                !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED,
                    AuditTemplateType.RTSP_LOGIN_FAILED_PASSWORD_CHANGE_REQUIRED, credentials);
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED, "Password change is required (too old): " + credentials,
                    credentials.getCredentials(), user, complexity);
        }


        // If the password is temporary, it must be changed, unless the
        // temporary in-memory password is in use.
        if (user.isTemporaryPassword() && !userAndGroupLogic.getPasswordChecker().usingTempInMemPassword(user)) {
            logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                    AuditTemplateType.LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE,
                    AuditTemplateType.RTSP_LOGIN_FAILED_TEMP_PASSWORD_MUST_CHANGE, credentials);
            authResult.setAuditRequired(false);

            // Commit transaction since we are raising an error.
            HibernateContext.commit();
            throw new PasswordChangeRequiredException(ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED, "Password change is required (temp): " + credentials,
                    credentials.getCredentials(), user, complexity);
        }

        // Update user statistics
        licenseAgreementDelegate.updateLoginStats(db.pssUserStats, auditSession, userStats);

        // Attaches the updated statistics to the returned user so callers see them without
        // reloading.
        authResult.getPssUser().setStats(userStats);

        // With email login verification disabled, the successful login is audited here and the
        // audit flag is cleared. Otherwise the flag stays set and the login email is sent instead.
        if (getSettings().getLoginByEmailSettings().type == TwoFactorAuthenticationType.DISABLED) {
            if (authResult.isLoggedInWithTfa()) {
                logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                        AuditTemplateType.LOGIN_FOR_USER_TFA, AuditTemplateType.RTSP_LOGIN_FOR_USER_TFA, credentials);
            } else {
                logDoLoginAudit(AuditEntryBuilder.create(auditSession), loginAuditEventType,
                        AuditTemplateType.LOGIN_FOR_USER, AuditTemplateType.RTSP_LOGIN_FOR_USER, credentials);
            }
            // No need to audit this again
            authResult.setAuditRequired(false);
        } else {
            // Email login verification is enabled: send the login email
            twoFactorAuthenticationLogic.sendLoginEmail(authResult, credentials.getRequestedUrl(),
                    credentials.getLoginUrlCode(), originUrl, hasCustomUrlPrefix, uiBundle);
        }

        return authResult;
    }

    /**
     * Selects the audit template matching the event type. Any other event type is only logged as
     * an error, and no audit entry is written.
     */
    private void logDoLoginAudit(AuditEntryBuilder builder, LoginAuditEventType loginAuditEventType, AuditTemplateType loginAudit, AuditTemplateType rtspAudit, AuthenticateCredentials param) {
        switch (loginAuditEventType) {
            case LOGIN:
                auditLogic().logAudit(builder, loginAudit, param);
                break;
            case RTSP_LOGIN:
                auditLogic().logAudit(builder, rtspAudit, param);
                break;
            default:
                LOG.error("Invalid login audit event type: %s", loginAuditEventType);
        }
    }
}
