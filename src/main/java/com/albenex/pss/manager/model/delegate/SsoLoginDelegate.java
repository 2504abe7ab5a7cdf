/*
 * Runs an SSO login inside a single outer database context. It looks up the realm user by the
 * fully qualified name that the identity provider returned, and refuses unknown, deleted or
 * disabled users and users without the permission. It then runs the agreement check and the
 * login-statistics update through the same context's DAOs, audits the success and commits. Each
 * refusal commits before throwing, so the audit rows written up to that point are committed before
 * the exception leaves the try block that closes the context.
 */
package com.albenex.pss.manager.model.delegate;

import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditStatus;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The last step of every single sign-on login (Windows, OAuth2, SAML): maps the identity the
 * identity provider vouched for to a PSS user of the realm, checks that the user may log in with
 * the permission asked for and has accepted the licence agreement, and audits the login.
 */
public class SsoLoginDelegate {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final LicenseAgreementDelegate licenseAgreementDelegate;

    public SsoLoginDelegate(Logic logic, PssServerListenerSet listeners, LicenseAgreementDelegate licenseAgreementDelegate) {
        this.logic = logic;
        this.listeners = listeners;
        this.licenseAgreementDelegate = licenseAgreementDelegate;
    }

    /**
     * Fails with INVALID_USER_ACCOUNT when no user of the realm matches the identity,
     * ACCOUNT_SUSPENDED for a disabled or deleted user and ACCOUNT_NO_PERMISSIONS without the
     * permission; each failure is audited.
     */
    public AuthenticateResult loginSingleSignonUser(SsoLoginParams params) throws PssLoginException {
        // The fully qualified name is both the key for the realm lookup and the name that the
        // failure audits record.
        String identity = params.windowsIdentity().fqn;
        // Opened with true and closed by try-with-resources on every path, including the
        // exceptions thrown below.
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
            // Filled by the lookup with the name that actually matched; here it is read only for
            // the log line.
            AtomicReference<String> usedName = new AtomicReference<>();
            PssUserOrGroup user = logic.getVdsAuthenticationManagerLogic().findUserForRealm(ctxt, identity,
                    params.realmSettings(), params.nameMapsToAuthenticationId(), usedName);

            // With no user there is nobody to attribute the entry to, so its audit session carries
            // only the machine name.
            if (user == null) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(new AuditSession(null, params.machineName())),
                        AuditTemplateType.LOGIN_FAILED_USERNAME_NO_MATCH, identity);
                ctxt.commit();
                throw new PssLoginException(ServerConnectionException.ConErr.INVALID_USER_ACCOUNT, "No user found for " + identity);
            }
            LOG.info("SSO login: %s mapped to %s => %s", identity, usedName.get(), user);

            // Found or created before any later check, so a user refused below still has an audit
            // user, which the refusal's commit keeps.
            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(user, null, AuditStatus.FULL_AUDIT, false);
            AuditSession auditSession = new AuditSession(auditUser, params.machineName());

            // The caller reports that this sign-on created the user; the creation is audited even
            // if a later check refuses the login.
            if (params.created()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_SSO_CREATED_USER,
                        user.getUsername());
            }

            // A deleted or disabled user is refused only after the creation audit above, and the
            // commit keeps that entry.
            if (user.isDeleted() || !user.isEnabled()) {
                ctxt.commit();
                throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_SUSPENDED, "User account is suspended: " + identity);
            }

            // The permission check uses the subject the logic builds for this user, not the
            // identity from the provider.
            PssSubject subject = logic.userAndGroupLogic().getSubject(user);
            if (!logic.havePermission(subject, params.permission())) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
                        AuditTemplateType.LOGIN_FAILED_PASSTHROUGH_NO_PERMISSION, identity);
                ctxt.commit();
                throw new PssLoginException(ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
                        "User does not have permissions to login : " + auditUser);
            }

            // The agreement check writes its audit entries and saves the stats through this
            // context's DAOs. Its writes therefore become permanent only with the commit at the
            // end.
            LicenseAgreementDelegate.LicenseLoggingParams loggingParams = new LicenseAgreementDelegate.LicenseLoggingParams(
                    ctxt.db.auditEntries, ctxt.db.auditLogTranslations, ctxt.db.pssUserStats, auditSession);
            licenseAgreementDelegate.checkLicenseAgreementAndUpdateLoginStats(loggingParams, subject, params.userAgreementConfirmed());

            AuthenticateResult authResult = new AuthenticateResult(auditUser, user, false);
            // The success entry is written after the statistics update and is committed in the
            // same transaction.
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_SSO_LOGIN, user.getUsername());
            ctxt.commit();
            return authResult;
        }
    }

    /**
     * What LogicImpl.loginSingleSignonUser was given.
     */
    public record SsoLoginParams(AuthProcessResponseDto windowsIdentity, String machineName, PssPermission permission,
                                 boolean userAgreementConfirmed, boolean created, RealmSettings realmSettings,
                                 String requestedUrl, String loginUrlCode, boolean nameMapsToAuthenticationId,
                                 String originUrl, boolean hasCustomUrlPrefix, UiBundle.Accessor uiBundle) {
    }
}
