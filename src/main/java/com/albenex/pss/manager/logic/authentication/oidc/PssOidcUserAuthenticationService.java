/*
 * Runs a full OIDC provider sign-in against a local PSS account within one outer database context.
 * It rejects throttled users up front, delegates password checking to
 * LocalUserAuthenticationService and applies PssOidcLoginPolicy. On success it updates login
 * stats, writes a login audit entry and commits before returning the user's OIDC subject string. A
 * policy refusal is audited and committed before the exception is rethrown.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.audit.LoginAuditEventType;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.LocalUserAuthenticationService;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.delegate.LicenseAgreementDelegate;
import com.albenex.pss.manager.model.users.PssUserStats;

import jakarta.persistence.OptimisticLockException;

import org.hibernate.StaleObjectStateException;
import org.springframework.stereotype.Component;

/**
 * Authenticates against PSS local accounts and returns only the stable OIDC
 * subject to the protocol service.
 */
@Component
public class PssOidcUserAuthenticationService
{
   private final Logic logic;
   private final LocalUserAuthenticationService authentication;
   private final PssOidcLoginPolicy policy;

   public PssOidcUserAuthenticationService( Logic logic,
                                            LocalUserAuthenticationService authentication,
                                            PssOidcLoginPolicy policy )
   {
      this.logic = logic;
      this.authentication = authentication;
      this.policy = policy;
   }

   /**
    * Verifies credentials, requires the provider permission, records the
    * normal login attempt, and returns the stable non-secret provider subject.
    */
   public String authenticate( AuthenticateCredentials credentials, String clientId ) throws PssLoginException
   {
      // The throttle check runs before any context opens, and only when credentials are present
      // and throttling is enabled in the init settings.
      if( credentials != null
            && this.logic.getInitSettings().isLoginPageAccessThrottled()
            && this.logic.getWebServerController().hasFailedLoginForUser(
                  credentials.getCredentials().getUsername() ) )
      {
         // Refuse another attempt while the user has a recent failed login.
         throw new PssLoginException(
               ServerConnectionException.ConErr.LOGIN_ERROR,
               "Sign-in is temporarily throttled after a failed attempt" );
      }

      // A client id "portal" gives the source name "OIDC portal", while a null or blank id gives
      // just "OIDC"; the same name labels both the authentication call and the audit session.
      final String sourceName = clientId == null || clientId.isBlank()
            ? "OIDC"
            : "OIDC " + clientId;
      try( PssHibernateThreadContext context = this.logic.getOuterContext( false ) )
      {
         final AuthenticateResult result;
         try
         {
            // Exceptions other than the two locking ones caught below propagate without any commit
            // in this method.
            result = this.authentication.authenticate(
                  context,
                  credentials,
                  LoginAuditEventType.LOGIN,
                  sourceName );
         }
         catch( final OptimisticLockException | StaleObjectStateException e )
         {
            // Concurrent updates to the login records are reported as a login error.
            throw new PssLoginException(
                  ServerConnectionException.ConErr.LOGIN_ERROR,
                  "Too many user login attempts" );
         }
         final AuditSession auditSession = new AuditSession(
               result.getAuditUser(),
               sourceName );
         // The stats are fetched once and shared by validate and updateLoginStats.
         final PssUserStats stats = context.db.pssUserStats.getOrCreate( result.getPssUser() );
         try
         {
            this.policy.validate( result, stats, credentials );
         }
         catch( final PssLoginException e )
         {
            // Failures with ACCOUNT_NO_PERMISSIONS get the no-permission template and every other
            // policy refusal the generic cannot-authenticate one; committing before rethrowing
            // keeps this audit entry.
            this.logic.auditLogic().logAudit(
                  AuditEntryBuilder.create( auditSession ),
                  e.getConnectionError() == ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS
                        ? AuditTemplateType.LOGIN_FAILED_USER_NO_PERMISSION
                        : AuditTemplateType.LOGIN_FAILED_CANNOT_AUTH,
                  credentials );
            context.commit();
            throw e;
         }

         // The subject is derived from the OIDC UUID, which validate has already required to be
         // non-null.
         final String subjectId = PssOidcIdentifiers.subject( result.getPssUser().getOidcUuid() );
         // Runs only after validate, so the agreement check saw the stats as they were before this
         // sign-in.
         LicenseAgreementDelegate.updateLoginStats( this.logic, context.db.pssUserStats, auditSession, stats );
         // The template records whether authenticate reported a two-factor login.
         this.logic.auditLogic().logAudit(
               AuditEntryBuilder.create( auditSession ),
               result.isLoggedInWithTfa()
                     ? AuditTemplateType.LOGIN_FOR_USER_TFA
                     : AuditTemplateType.LOGIN_FOR_USER,
               credentials );
         context.commit();
         return subjectId;
      }
   }
}
