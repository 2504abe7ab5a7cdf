package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.model.vds.WebServerController.LoginResult;
import com.albenex.pss.manager.webserver.api.dto.AuthRequestAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Base class of authenticators that validate/lookup an apiKey,
 * populating a LoginResult if valid.
 */
public abstract class PssApiKeyAuthenticator {

	private final static Log LOG = Log.makeLog();

	final String realm;
	protected final Logic logic;

	public static final String IMPERSONATION_HEADER = "X-Impersonate-User";

	public static final String SECURITY_TOKEN_HEADER = "X-Pss-Security-Token";

	/* This is used to control how often an API key gets audited.
	 *
	 * Key is a pair of 'key'/client name
	 * Value is 'true'
	 *
	 * Entries expire after the configured API key login audit wait time.
	 */
	private final Cache<Pair<String,String>,Boolean> keyClientCache;

	PssApiKeyAuthenticator(final String realm, final Logic logic) {
		this.realm = realm;
		this.logic = logic;
		// The cache holds at most 100 key/client pairs; once full, older entries are evicted and
		// those pairs get audited again on their next login.
		this.keyClientCache = CacheBuilder.newBuilder()
				.maximumSize(100)
				.expireAfterWrite(Duration.ofSeconds(logic.getInitSettings().getApiKeyLoginAuditWaitSecs()))
				.build();
	}

	/**
	 * Authenticate the supplied request
	 */
	public abstract LoginResult authenticate(HttpServletRequest request, AuthCallback callback, final AuthRequestAdto authRequestAdto);

	/**
	 * Process the supplied key/secret and validate a login attempt.
	 *
	 * There are escaped/wrapped runtime exceptions that the caller should catch and handle appropriately.
	 *
	 * @param callback - The caller's action for a successful login
	 * @param user - The apiKey to verify
	 * @param secret - The secret supplied
	 * @param request - The http request from the device
	 * @param authRequestAdto - additional options
	 * @return A non-null struct (success or security token failure) or a null one (failed)
	 */
	LoginResult apiKeyLogin(final AuthCallback callback,
			final String user,
			final Secret secret,
			final HttpServletRequest request,
			final AuthRequestAdto authRequestAdto) {
		// Stays null for an unknown, expired, unpermitted or wrong-secret key, so the caller sees
		// null as a plain failure.
		LoginResult result = null;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			ApiKey apiKey = logic.deviceLogic().findApiKeyByKey(user);
			if (apiKey != null && !apiKey.hasExpired()) {
				// A key with a stored security token must also present it in the
				// X-Pss-Security-Token header; the forbidden result is returned before the secret
				// is checked.
				if (apiKeyRequiresSecurityToken(apiKey) && !isValidSecurityToken(apiKey, request)) {
					LOG.warn("Missing or invalid security token for API key: %s", apiKey.getName());
					// Commits before the early return so the context is closed in a committed
					// state, the same as on the normal path.
					ctxt.commit();
					return LoginResult.loginFailed(new PssLoginException(ServerConnectionException.ConErr.AUTH_FAILED), Response.status(Response.Status.FORBIDDEN).build());
				}
				// The key's role must require a function that this request's address allows,
				// otherwise the login fails even with a correct secret.
				final boolean permissionGranted = PssWebUtil.getAllowedFunctions(request).contains(apiKey.getKeyRole().getRequiredFunction());
				if(permissionGranted && secret.matches(apiKey.getSecret())) {
					result = determineAuditUserForLogin(callback, user, request, authRequestAdto, ctxt, apiKey);
				}
			}
			ctxt.commit();
		}
		return result;
	}

	LoginResult determineAuditUserForLogin(AuthCallback callback, String user, HttpServletRequest request,
			AuthRequestAdto authRequestAdto, PssHibernateThreadContext ctxt, ApiKey apiKey) {
		final AuditUser auditUser;
		// An impersonation request naming an unknown user is rejected with 400 rather than falling
		// back to the key's own audit user.
		if (authRequestAdto != null && authRequestAdto.impersonateUser != null) {
			final PssUserOrGroup pssImpersonatedUser = findUser(ctxt, authRequestAdto.impersonateUser.name);
			if(pssImpersonatedUser == null) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).build());
			}
			auditUser = findOrCreateAuditUser(ctxt, apiKey, pssImpersonatedUser);
		} else {
			auditUser = findOrCreateAuditUser(ctxt, apiKey, null);
		}
		// The login result is built before the callback runs, so it is determined even if the
		// callback changes state.
		final LoginResult result = getLoginResult(user, request, auditUser);
		if (callback != null) {
			callback.action(logic, auditUser, apiKey, null);
		}
		return result;
	}

	PssUserOrGroup findUser(PssHibernateThreadContext ctxt, String name) {
		return ctxt.db.pssUsers.findUserByName(name, false);
	}

	AuditUser findOrCreateAuditUser(PssHibernateThreadContext ctxt, ApiKey apiKey, PssUserOrGroup impersonatedUser) {
		return ctxt.db.auditUsers.findOrCreateForApiKey(apiKey, impersonatedUser);
	}

	boolean apiKeyRequiresSecurityToken(ApiKey apiKey) {
		return apiKey.getSecurityToken() != null;
	}

	boolean isValidSecurityToken(ApiKey apiKey, HttpServletRequest request) {
		final String tokenHeader = request.getHeader(SECURITY_TOKEN_HEADER);
		if (StringUtil.isEmpty(tokenHeader)) {
			return false;
		}
		try {
			// The header is Base64 of the UTF-8 token, compared with the stored plain token;
			// malformed Base64 counts as invalid.
			final String decodedToken = new String(Base64.getDecoder().decode(tokenHeader), StandardCharsets.UTF_8);
			if (StringUtil.areEqual(apiKey.getSecurityToken(), decodedToken)) {
				return true;
			}
		} catch (IllegalArgumentException e) {
			// Unable to decode the incoming token, so not valid
		}
		return false;
	}

	protected LoginResult getLoginResult(final String user, final HttpServletRequest request, final AuditUser auditUser)
	{
		// Without a client name nothing is cached, so every such login is reported for auditing.
		boolean hasRecentlyAuthenticated = false;
		final String clientName = AuditSession.getClientName(request);
		if(clientName != null) {
			final Pair<String,String> keyClient = Pair.of(user,clientName);
			final Boolean cached = keyClientCache.getIfPresent(keyClient);
			// Reference comparison works because only Boolean.TRUE is ever stored.
			hasRecentlyAuthenticated = Boolean.TRUE == cached;
			if(!hasRecentlyAuthenticated) {
				// Only the first login for a key and client inside the wait time is marked for
				// audit; later ones within the window pass false.
				keyClientCache.put(keyClient, true);
			}
		}
		return LoginResult.loginSucceed(new AuthenticateResult(auditUser, null, /*doLastLogInAudit=*/false), !hasRecentlyAuthenticated);
	}

	public static String getAuthenticationScheme(HttpServletRequest request) {
		// Falls back to X-Sessionless-Auth only when no Authorization header is present.
		String auth = request.getHeader(HttpHeader.AUTHORIZATION.asString());
		if (auth == null) {
			auth = request.getHeader("X-Sessionless-Auth");
		}
		return auth;
	}

	/**
	 * Return the appropriate authenticator instance for handling the request.
	 * @param servletContext - Servlet context
	 * @param request - The request
	 * @return An authenticator or null.
	 */
	public static PssApiKeyAuthenticator getAuthenticator(final ServletContext servletContext, final HttpServletRequest request, final boolean forceDigestAuth) {
		// Forcing digest ignores the request's own scheme header.
		if(forceDigestAuth) {
			return (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-DigestAuthenticator");
		}
		PssApiKeyAuthenticator authenticator = null;
		final String auth = getAuthenticationScheme(request);
		if (auth != null) {
			if (auth.startsWith("Basic")) {
				authenticator = (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-BasicAuthenticator");
			} else if (auth.startsWith("Digest")) {
				authenticator = (PssApiKeyAuthenticator) servletContext.getAttribute("PssResource-DigestAuthenticator");
			} else if (auth.startsWith("Bearer") && PssOptionalFeature.hasApiKeyBearerAuth()) {
				Logic logic = (Logic) servletContext.getAttribute("PssResource-Logic");
				if (logic != null && logic.getSettings().getApiKeySettings() != null && logic.getSettings().getApiKeySettings().bearerAuthenticationEnabled) {
					authenticator = (PssApiKeyBearerAuthenticator) servletContext.getAttribute("PssResource-BearerAuthenticator");
				}
			}
		}
		return authenticator;
	}

	public interface Secret {
		public boolean matches(final String storedSecret);
	}
}
