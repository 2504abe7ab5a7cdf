/*
 * Lets the OIDC provider sign users in with their app username and password through Spring
 * Security. authenticate turns a username/password token into app credentials and hands them, with
 * the client address, to PssOidcUserAuthenticationService. It returns an authenticated token whose
 * principal is the subject that service returns. Login failures are translated into Spring
 * Security exceptions, and the password copy is cleared on every path.
 */
package com.albenex.pss.manager.logic.authentication.oidc;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;

import java.util.List;

import lombok.SneakyThrows;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;

@Component
public class PssOidcAuthenticationProvider implements AuthenticationProvider {

	private final PssOidcUserAuthenticationService authentication;

	public PssOidcAuthenticationProvider(PssOidcUserAuthenticationService authentication) {
		this.authentication = authentication;
	}

	@Override
	@SneakyThrows
	public Authentication authenticate(Authentication request) {
		// Returning null tells Spring Security's provider manager that this provider does not
		// handle the token, so other providers are tried.
		if (!supports(request.getClass()))
			return null;
		// Non-string credentials, including null, fail as bad credentials without reaching the
		// service.
		if (!(request.getCredentials() instanceof String password))
			throw new BadCredentialsException("Authentication failed");
		Credentials credentials = Credentials.forAppUser(request.getName(), password.toCharArray());
		try {
			// The remote address is taken only when the details are WebAuthenticationDetails;
			// otherwise null is passed.
			String clientAddress = request.getDetails() instanceof WebAuthenticationDetails details
					? details.getRemoteAddress()
					: null;
			String subject = authentication.authenticate(new AuthenticateCredentials(credentials, null, false, false),
					clientAddress);
			// The result keeps no credentials or authorities; its principal is just the subject
			// string.
			return UsernamePasswordAuthenticationToken.authenticated(subject, null, List.of());
		} catch (PssLoginException e) {
			// Map login failures onto the matching Spring Security exceptions
			throw switch (e.getConnectionError()) {
			case ACCOUNT_LOCKED -> new LockedException("The account is locked", e);
			case ACCOUNT_SUSPENDED -> new DisabledException("The account is disabled", e);
			case PASSWORD_CHANGE_REQUIRED, TEMPORARY_PASSWORD_EXPIRED ->
				new CredentialsExpiredException("The password must be changed", e);
			case TWO_FACTOR_AUTHENTICATION_REQUIRED, TWO_FACTOR_AUTHENTICATION_FAILED, INITIAL_SETUP_REQUIRED,
					ACCOUNT_NOT_ACCEPTED_AGREEMENT, LOGIN_BY_EMAIL, NO_LOGIN_EMAIL ->
				new InsufficientAuthenticationException(
						"Additional account requirements must be completed before provider sign-in", e);
			case LOGIN_ERROR ->
				new AuthenticationServiceException("Sign-in is temporarily unavailable", e);
			// Any other connection error gets the same generic message as a wrong password.
			default ->
				new BadCredentialsException("Authentication failed", e);
			};
		} finally {
			// Runs on success and on every failure, wiping the char array built from the password.
			credentials.clearPassword();
		}
	}

	@Override
	public boolean supports(Class<?> authenticationType) {
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authenticationType);
	}
}
