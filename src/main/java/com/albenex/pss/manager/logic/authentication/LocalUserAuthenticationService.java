/*
 * Authenticates a local user against the database and writes an audit entry for every failure
 * before throwing. The checks run in a fixed order: shutdown, missing credentials, unknown user,
 * stored lock, wrong password with failure counting and auto-lock, suspended account, expired
 * temporary password, and finally two-factor validation. Each failure path commits the context
 * before throwing, so audit entries and stats changes persist even though the caller only sees an
 * exception, and most paths also report the failed login to the web server controller. The event
 * type picks which of four audit templates each failure writes.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.Date;

import org.springframework.stereotype.Component;

import static com.albenex.pss.manager.audit.AuditEntryBuilder.create;
import static com.albenex.pss.manager.audit.AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER;
import static com.albenex.pss.manager.audit.AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED;
import static com.albenex.pss.manager.audit.AuditTemplateType.PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS;
import static com.albenex.pss.manager.audit.AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED;
import static com.albenex.pss.manager.audit.AuditTemplateType.PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS;
import static com.albenex.pss.manager.audit.AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH;
import static com.albenex.pss.manager.audit.AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.ACCOUNT_LOCKED;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.ACCOUNT_SUSPENDED;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.AUTH_FAILED;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.LOGIN_ERROR;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.TEMPORARY_PASSWORD_EXPIRED;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_FAILED;
import static com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_THROTTLED;

@Component
public class LocalUserAuthenticationService {

   private static final Log LOG = Log.makeLog();
   private final Logic logic;

   public LocalUserAuthenticationService(Logic logic) {
      this.logic = logic;
   }

   /**
    * Returns a result built from the user's audit record once every check passes; the context must
    * accept commits, because each failure path commits it.
    */
   public AuthenticateResult authenticate(PssHibernateThreadContext context,
         AuthenticateCredentials credentials,
         LoginAuditEventType loginAuditEventType,
         String client) throws PssLoginException {
      // Rejects logins during shutdown before any credentials are read or any database work is
      // done.
      if (logic.isShuttingDown()) {
         throw new PssLoginException(LOGIN_ERROR, "The service is shutting down");
      }

      if (credentials == null) {
         throw new PssLoginException(LOGIN_ERROR, "No PSS user credentials supplied");
      }

      PssUserOrGroup user = context.db.pssUsers.findUserByNameLocked(credentials.getCredentials().getUsername(), false);
      // An unknown user has no audit record, so the failure is attributed to the system user; it
      // gets the same AUTH_FAILED code as a wrong password.
      if (user == null) {
         logPssUserValidationAudit(create(new AuditSession(AuditUser.SYSTEM_USER, client)),
               loginAuditEventType,
               AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
               RTSP_LOGIN_FAILED_CANNOT_AUTH,
               CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
               ROLE_ELEVATION_FAILED_CANNOT_AUTH,
               credentials);
        context.commit();
        logic.getWebServerController().failedLogin(credentials.getCredentials().getUsername());
        throw new PssLoginException(AUTH_FAILED, "Cannot authenticate user: " + credentials);
      }
      // The complexity rules (failure limit, autolock timeout, temporary password life) depend on
      // the subject, so they are fetched before any check uses them.
      PssSubject subject = logic.userAndGroupLogic().getSubject(user);
      PasswordComplexity complexity = logic.passwordComplexityLogic().getPasswordComplexity(subject);

      // Creating the audit user up front lets every later failure be attributed to this user, and
      // the result is built now because two-factor validation takes it.
      AuditUser auditUser = context.db.auditUsers.findOrCreate(user,null,true);
      AuthenticateResult result = new AuthenticateResult(auditUser, auditUser.getPssUser(), true);

      AuditSession auditSession = new AuditSession(auditUser, client);
      PssUserStats stats = context.db.pssUserStats.getOrCreate(user);
      // A lock is checked before the password, so even a correct password is rejected while the
      // account stays locked.
      if (stats.isLocked()) {
         logPssUserValidationAudit(create(auditSession),
               loginAuditEventType,
               AuditTemplateType.LOGIN_FAILED_USER_LOCKED,
               AuditTemplateType.RTSP_LOGIN_FAILED_USER_LOCKED,
               AuditTemplateType.CHANGE_PASSWORD_FAILED_USER_LOCKED,
               AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_LOCKED,
               credentials);
         context.commit();
         logic.getWebServerController().failedLogin(credentials.getCredentials().getUsername());
         throw new PssLoginException(ACCOUNT_LOCKED, "User account is locked: " + credentials);
      }

      if (!logic.userAndGroupLogic().getPasswordChecker().isPasswordCorrect(user, credentials.getCredentials())) {
         // a limit of 0 means failed logins never lock the account
         if (user.isEnabled() && complexity.getMaxSequentialFailedLogins() != 0) {
            // Example: with a limit of 3, the third failure in a row returns 3, which meets the
            // limit, and if the user is lockable the account locks for the autolock timeout.
            int currentSequentialFailedLogin = stats.increaseSequentialFailedLogin();
            context.db.pssUserStats.saveStats(stats);
            if (currentSequentialFailedLogin >= complexity.getMaxSequentialFailedLogins() && logic.userAndGroupLogic().isLockable(user)) {
               if (user.isGroup()) {
                  logic.auditLogic().logAudit(create(auditSession),
                        PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
               } else {
                  logic.auditLogic().logAudit(create(auditSession),
                        PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
               }
               // The timeout is in minutes and 60000L keeps the product in long arithmetic; for
               // example, 15 minutes becomes 900000 ms from now.
               stats.lockUntil(new Date(DateUtil.currentTimeMillis() + complexity.getLoginAutolockTimeout() * 60000L));
            }
         }
         // When a lock was applied, this ordinary failed-login entry is written in addition to the
         // lock entry.
         logPssUserValidationAudit(create(auditSession),
               loginAuditEventType,
               AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
               AuditTemplateType.RTSP_LOGIN_FAILED_CANNOT_AUTH,
               AuditTemplateType.CHANGE_PASSWORD_FAILED_CANNOT_AUTH_USER,
               AuditTemplateType.ROLE_ELEVATION_FAILED_CANNOT_AUTH,
               credentials);
         context.commit();
         logic.getWebServerController().failedLogin(credentials.getCredentials().getUsername());
         throw new PssLoginException(AUTH_FAILED, "Cannot authenticate user: " + credentials);
      }

      // Suspension is checked only after a correct password, so a wrong password on a suspended
      // account reports AUTH_FAILED, not ACCOUNT_SUSPENDED.
      if (!user.isEnabled()) {
         logPssUserValidationAudit(create(auditSession),
               loginAuditEventType,
               AuditTemplateType.LOGIN_FAILED_ACCOUNT_SUSPENDED,
               AuditTemplateType.RTSP_LOGIN_FAILED_ACCOUNT_SUSPENDED,
               AuditTemplateType.CHANGE_PASSWORD_FAILED_ACCOUNT_SUSPENDED,
               AuditTemplateType.ROLE_ELEVATION_FAILED_ACCOUNT_SUSPENDED,
               credentials);
         context.commit();
         logic.getWebServerController().failedLogin(credentials.getCredentials().getUsername());
         throw new PssLoginException(ACCOUNT_SUSPENDED, "User account is suspended: " + credentials);
      }

      // a temporary password life of 0 means temporary passwords never expire
      if (complexity.getTemporaryPasswordLife() != 0L) {
         // Expiry needs a temporary password that is not the in-memory temporary one and a current
         // time past the last change plus the life, with the life added directly as milliseconds.
         if (user.isTemporaryPassword() && !logic.userAndGroupLogic().getPasswordChecker().usingTempInMemPassword(user) && new Date()
               .after(new Date(user.getLastPasswordChangeDate().getTime() + complexity.getTemporaryPasswordLife()))) {
            if (user.isGroup()) {
               logic.auditLogic().logAudit(create(auditSession),
                     PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
            } else {
               logic.auditLogic().logAudit(create(auditSession),
                     PSS_USER_UPDATE_ACCOUNT_LOCKED_TMP_PSWD_EXPIRED, credentials);
            }

            logPssUserValidationAudit(create(auditSession),
                  loginAuditEventType,
                  AuditTemplateType.LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
                  AuditTemplateType.RTSP_LOGIN_FAILED_NO_AUTH_TEMP_PASSWORD_EXPIRED,
                  AuditTemplateType.CHANGE_PASSWORD_FAILED_TEMP_PASSWORD_EXPIRED,
                  AuditTemplateType.ROLE_ELEVATION_FAILED_TEMP_PASSWORD_EXPIRED,
                  credentials);

            // Expiry also locks the account for the autolock timeout, and the stats are written
            // through update before the commit.
            stats.lockUntil(new Date(DateUtil.currentTimeMillis() + complexity.getLoginAutolockTimeout() * 60000L));
            context.db.pssUserStats.update(stats);

            context.commit();
            throw new PssLoginException(TEMPORARY_PASSWORD_EXPIRED, "The temporary password assigned to you has expired. " + credentials);
         }
      }
      // Runs last, so only users who passed every other check reach two-factor validation.
      try {
         logic.twoFactorAuthenticationLogic().loginValidate(credentials, result);
      } catch (PssLoginException pssLoginException) {
         // Only two-factor failure or throttling is audited and reported as a failed login; any
         // other error from loginValidate is committed and rethrown unchanged.
         if (pssLoginException.getConnectionError() == TWO_FACTOR_AUTHENTICATION_FAILED || pssLoginException.getConnectionError() == TWO_FACTOR_AUTHENTICATION_THROTTLED) {
            // If the account is locked at this point, a lock audit entry is written in addition to
            // the bad two-factor entry.
            if (stats.isLocked()) {
               logic.auditLogic().logAudit(create(auditSession),
                     user.isGroup() ? PSS_USER_GROUP_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS :
                           PSS_USER_UPDATE_ACCOUNT_LOCKED_TOO_MANY_ATTEMPTS, credentials);
            }
            logPssUserValidationAudit(create(auditSession),
                  loginAuditEventType,
                  AuditTemplateType.LOGIN_FAILED_BAD_2FA,
                  AuditTemplateType.RTSP_LOGIN_FAILED_BAD_2FA,
                  AuditTemplateType.CHANGE_PASSWORD_FAILED_BAD_2FA,
                  AuditTemplateType.ROLE_ELEVATION_FAILED_BAD_2FA,
                  credentials);
         }
         // The commit runs for every error kind, so whatever was written before the exception
         // persists.
         context.commit();
         if (pssLoginException.getConnectionError() == TWO_FACTOR_AUTHENTICATION_FAILED || pssLoginException.getConnectionError() == TWO_FACTOR_AUTHENTICATION_THROTTLED) {
            logic.getWebServerController().failedLogin(credentials.getCredentials().getUsername());
         }
         throw pssLoginException;
      }
      return result;
   }

   /**
    * Maps the event type to one of four templates; an unlisted type only logs an error, writing no
    * audit entry and throwing nothing.
    */
   private void logPssUserValidationAudit(AuditEntryBuilder builder, LoginAuditEventType loginAuditEventType, AuditTemplateType loginAudit, AuditTemplateType rtspAudit, AuditTemplateType changePassword, AuditTemplateType roleElevation, AuthenticateCredentials credentials) {
      switch (loginAuditEventType) {
         case LOGIN:
            logic.auditLogic().logAudit(builder, loginAudit, credentials);
            break;
         case RTSP_LOGIN:
            logic.auditLogic().logAudit(builder, rtspAudit, credentials);
            break;
         case CHANGE_PASSWORD_FAILED:
            logic.auditLogic().logAudit(builder, changePassword, credentials);
            break;
         case ROLE_ELEVATION_FAILED:
            logic.auditLogic().logAudit(builder, roleElevation, credentials);
            break;
         default:
            LOG.error("Invalid login audit event type: %s", loginAuditEventType);
      }
   }
}
