/*
 * Decides whether a PSS local account that has already authenticated may finish a sign-in through
 * the OIDC provider. validate runs a fixed chain of checks over the authentication result, the
 * user's stats and the credentials. It throws a PssLoginException with a distinct connection error
 * at the first gate that fails, and returns normally only when every gate passes.
 * getNonElevatedSubject is shared with the scope policy, so both judge the provider permission
 * from the same role set.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.delegate.LicenseAgreementDelegate;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

import org.springframework.stereotype.Component;

/**
 * Applies PSS's local-account login gates to sign-ins through the OIDC provider.
 */
@Component
public class PssOidcLoginPolicy
{
   private final Logic logic;

   public PssOidcLoginPolicy( Logic logic )
   {
      this.logic = logic;
   }

   /** Accepts only an unelevated complete login with a stable OIDC identity. */
   public void validate( AuthenticateResult result,
                         PssUserStats stats,
                         AuthenticateCredentials credentials ) throws PssLoginException
   {
      // The identity checks come first because every later gate reads this user; an id of zero or
      // below, or a missing OIDC UUID, means there is no stable subject to issue.
      final PssUserOrGroup user = result.getPssUser();
      if( user == null
          || !user.isUser()
          || !user.isEnabled()
          || user.getId() == null
          || user.getId() <= 0
          || user.getOidcUuid() == null )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.INVALID_USER_ACCOUNT,
               "An enabled user with a stable identity is required" );
      }

      // Only roles without elevation count, so a user whose provider permission comes solely from
      // an elevated role is refused with ACCOUNT_NO_PERMISSIONS, which the caller audits as a
      // permission failure.
      final PssSubject loginSubject = this.getNonElevatedSubject( user );
      if( !this.logic.havePermission( loginSubject, PssPermission.LOGIN_OIDC_PROVIDER ) )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.ACCOUNT_NO_PERMISSIONS,
               "User is not permitted to sign in through the OpenID Connect provider" );
      }
      // Any special login mode (an unfinished setup phase) blocks provider sign-in.
      if( result.getSpecialLoginMode() != 0 )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.INITIAL_SETUP_REQUIRED,
               "Account setup must be completed before signing in through the provider" );
      }
      // Refused both when this attempt is waiting for confirmation and when email sign-in is
      // enabled for the user at all, so the second condition alone blocks the account whatever the
      // state of this attempt.
      if( result.isWaitingLoginConfirmation()
            || this.logic.twoFactorAuthenticationLogic().isLoginByEmailEnabledForUser( user ) )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.LOGIN_BY_EMAIL,
               "Email-confirmed sign-in is not yet supported by the provider" );
      }
      // This gate applies only when the setting requires agreement; it compares the user's last
      // login date with the last agreement change, so the stats must still hold the previous login
      // when this runs.
      if( this.logic.getSettings().getRequireUserAgreement()
            && LicenseAgreementDelegate.hasntAcceptedTheMostRecentAgreement(
                  stats.getLastLoginDate(),
                  this.logic.getSettings().getLastUserAgreementChange() ) )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.ACCOUNT_NOT_ACCEPTED_AGREEMENT,
               "The current user agreement must be accepted before signing in through the provider" );
      }

      // The full subject, elevated roles included, drives the password rules, unlike the
      // permission check above; an in-memory temporary password skips the whole password gate.
      final PssSubject accountSubject = this.logic.userAndGroupLogic().getSubject( user );
      final PasswordComplexity complexity =
            this.logic.passwordComplexityLogic().getPasswordComplexity( accountSubject );
      if( !this.logic.userAndGroupLogic().getPasswordChecker().usingTempInMemPassword( user )
            && ( user.isTemporaryPassword()
                  || complexity.isPasswordExpired( user, accountSubject.isAdmin() ) ) )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.PASSWORD_CHANGE_REQUIRED,
               "The password must be changed before signing in through the provider" );
      }
      // Checked last: a login method that would skip two-factor authentication is refused rather
      // than allowed to stand in for it.
      if( credentials.getLoginMethodSkipsTfa() )
      {
         throw new PssLoginException(
               ServerConnectionException.ConErr.TWO_FACTOR_AUTHENTICATION_REQUIRED,
               "Provider authentication must not bypass additional authentication" );
      }
   }

   /** Builds a subject from the user's roles that do not require elevation. */
   PssSubject getNonElevatedSubject( PssUserOrGroup user )
   {
      // Filters on each role's requiresElevation flag and builds a subject from what remains; a
      // user with only elevated roles gets a subject built from an empty list.
      return PssSubject.fromRoles(
            this.logic.userAndGroupLogic().getRolesForUser( user ).stream()
                  .filter( role -> !role.getRequiresElevation() )
                  .toList() );
   }
}
