package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.mediaserver.MediaServerInMemorySessionRequestHandler;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.mediaserver.SimpleMediaSessionRequestManager;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records what we need to know about the media session belonging to an API session:
 * the logic and request manager used for media operations, the media session ID
 * (a number and a secret) and the visit the session originated from.
 * <p>
 * The source is stored in the HTTP session, and the media session ID can be found
 * from a cookie, from the HTTP session or from a secret in the URL.
 */
public class MediaSource {
	/**
	 * Shared by all sources in this JVM, so every new source gets a distinct number until the
	 * counter wraps past Integer.MAX_VALUE.
	 */
	private static final AtomicInteger sessionNumberAllocator = new AtomicInteger();
	/**
	 * Key under which the source is stored as an HTTP session attribute; getSource and
	 * cleanupSession both read it.
	 */
	private static final String MEDIA_SOURCE = "PssMediaSourceId";
	/**
	 * The media cookie and the "ck" secret lookup both depend on this name, so change them
	 * together.
	 */
	private static final String COOKIE_NAME = "mediaSession";

	/** secret path element meaning the session secret is in the media session cookie */
	public static final String SESSION_ID_COOKIE = "ck";

	/** secret path element meaning the session secret comes from the HTTP session */
	public static final String SESSION_ID_JSESSION = "js";

	/** the logic to use for media operations */
	final Logic logic;

	/** the media session manager */
	final MediaSessionRequestManager requestManager;

	/** the session ID */
	final MediaSessionId sessionId;

	/** details of the originating visit */
	final PssVisit visit;

	/**
	 * Returns the {@link MediaSource} for the current session.
	 * @param session - session being checked
	 * @return - source
	 */
	public static MediaSource getSource(HttpSession session) {
		if (session == null) {
			return null;
		}
		return (MediaSource) session.getAttribute(MEDIA_SOURCE);
	}
	
	/**
	 * If the session has a {@link MediaSource} associated with it, returns it.
	 * Otherwise creates the {@link MediaSource} with the specified visit and
	 * request manager.
	 * @param sourceSession - session associated with source
	 * @param visit - the visit the source came from, only used if a source is made
	 * @param requestManager - session manager to use; replaced by an in-memory one if
	 * the visit has a custom URL prefix
	 * @param logic - the logic class used to handle media operations
	 * @return - created or existing source
	 */
	public static synchronized MediaSource getOrCreateSource(Logic logic, PssVisit visit, MediaSessionRequestManager requestManager, HttpSession sourceSession) {
		if (sourceSession == null) {
			throw new IllegalArgumentException("session must be defined");
		}
		MediaSource source = getSource(sourceSession);
		if (source == null) {
			// A visit with a custom URL prefix gets its own in-memory request manager, ignoring
			// the one passed in. This happens only when a source is first made.
			if (visit.hasCustomUrlPrefix()) {
				requestManager = new SimpleMediaSessionRequestManager(new MediaServerInMemorySessionRequestHandler(visit.getCustomUrlPrefix()));
			}
			source = new MediaSource(logic, visit, requestManager);
			// Stored on the session so later calls, and the "js" path element, find this same
			// source and keep its session ID.
			sourceSession.setAttribute(MEDIA_SOURCE, source);
		}
		return source;
	}

	/**
	 * If the session specified has an associated {@link MediaSource} returns the
	 * session ID from it.  Returns null if no associated API session.
	 * @param session - session being checked
	 * @return - ID if available
	 */
	public static MediaSessionId getSessionId(HttpSession session) {
		MediaSource source = getSource(session);
		return source != null ? source.getSessionId() : null;
	}

	/**
	 * On logging out, deletes the media session associated with the API session
	 * specified (if it is defined).
	 * @param session - API session being deleted
	 * @param logic - PSS logic
	 */
	public static void cleanupSession(HttpSession session, Logic logic) {
		if (session != null) {
			MediaSource source = (MediaSource) session.getAttribute(MEDIA_SOURCE);
			if (source != null) {
				// Deletes the media session before the HTTP session goes away, because once the
				// attribute is gone the ID cannot be found again.
				logic.getMediaResourceStore().deleteSession(source.getSessionId());
			}
		}
	}

	/**
	 * Creates a {@link MediaSessionId} from the components in the URL, and the request.
	 * Returns null if the session number is not a number, or if it does not match the
	 * number of the session found.  If no secret can be found, the ID has a null secret.
	 * @param request - request being processed
	 * @param sessionNumPathElement - session number
	 * @param sessionSecretPathElement - {@link #SESSION_ID_COOKIE}, {@link #SESSION_ID_JSESSION} or secret
	 * @return - session ID
	 */
	public static MediaSessionId getMediaSessionId(HttpServletRequest request, String sessionNumPathElement, String sessionSecretPathElement) {
		// Parse number
		int sessionNumber;
		try {
			// Parsed before the secret is looked up, so a non-numeric number returns null whatever
			// the secret element holds.
			sessionNumber = Integer.parseInt(sessionNumPathElement);
		}
		catch (NumberFormatException ex) {
			return null;
		}

		// See how secret is specified.
		MediaSessionId sessionId = null;
		// The switch throws NullPointerException if sessionSecretPathElement is null.
		switch (sessionSecretPathElement) {
			case SESSION_ID_COOKIE:
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie: request.getCookies()) {
						if (cookie.getName().equals(COOKIE_NAME)) {
							// Only the first cookie with the media name is used. Its number is
							// checked against the URL number below.
							sessionId = MediaSessionId.fromNumberAndSecret(cookie.getValue());
							break;
						}
					}
				}
				break;

			case SESSION_ID_JSESSION:
				// getSession(false) never creates a session; with no session or no source the ID
				// stays null.
				MediaSource source = getSource(request.getSession(false));
				if (source != null) {
					sessionId = source.getSessionId();
				}
				break;

			default:
				// Any value other than "ck" or "js" is taken as the literal secret.
				sessionId = new MediaSessionId(sessionNumber, sessionSecretPathElement);
				break;
		}

		// Check the IDs align.
		if (sessionId != null) {
			// A number mismatch gives null rather than a corrected ID. For example, URL 7 with
			// cookie number 8 returns null.
			if (sessionNumber != sessionId.number) {
				// Don't try to fix this, the media handler will issue the necessary responses to recreate the session
				sessionId = null;
			}
		}
		else {
			// If missing just make one up with a null secret
			sessionId = new MediaSessionId(sessionNumber, null);
		}
		return sessionId;
	}

	/** cache of cookie setup tokens, each expiring 30 seconds after being written */
	private static final Cache<String, MediaSource> setupCache =
		CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(30)).build();

	/**
	 * Returns the media source for which the cookie setup token was created.
	 * @param token - cookie setup token
	 * @return - source, or null if the token is unknown or expired
	 */
	public static MediaSource fromCookieSetupToken(String token) {
		// Returns null once 30 seconds have passed since the token was written, even if it was
		// never used.
		return setupCache.getIfPresent(token);
	}

	/**
	 * Creates a source with a newly allocated session number and a random secret.
	 * @param logic - logic to use
	 * @param visit - the visit that created the source
	 * @param requestManager - the media session request manager to use
	 */
	public MediaSource(Logic logic, PssVisit visit, MediaSessionRequestManager requestManager) {
		// The mask clears the sign bit so numbers stay non-negative after wraparound; the value
		// after Integer.MAX_VALUE becomes 0, not -2147483648.
		this(logic, visit, requestManager, new MediaSessionId(sessionNumberAllocator.getAndIncrement() & 0x7FFFFFFF, StringUtil.generateSecureRandom(20)));
	}

	/**
	 * Creates a source with the given session ID.
	 * @param logic - logic to use
	 * @param visit - the visit that created the source
	 * @param requestManager - the media session request manager to use
	 * @param sessionId - session ID
	 */
	MediaSource(Logic logic, PssVisit visit, MediaSessionRequestManager requestManager, MediaSessionId sessionId) {
		this.logic = logic;
		this.requestManager = requestManager;
		this.sessionId = sessionId;
		this.visit = visit;
	}

	/**
	 * Constructor used by tests for test objects.
	 * @param id - id to use
	 */
	static MediaSource forUnitTest(MediaSessionId id) {
		// All other fields are null, so getOrigin and anything else that uses visit or logic will
		// throw on this object.
		return new MediaSource(null, null, null, id);
	}

	public MediaSessionId getSessionId() {
		return sessionId;
	}

	/**
	 * Gets the request origin of the visit associated with this {@link MediaSource}.
	 * E.g.  http://pss.example:8080.
	 * Will be null for internal visits.
	 * @return - origin
	 */
	public String getOrigin() {
		// Throws NullPointerException when visit is null, for example on a source made by
		// forUnitTest.
		return visit.getOrigin();
	}

	/** 
	 * Creates the value for the cookie for the media session, taking the origin
	 * for the visit into account.
	 * @param crossOrigin - whether it will be used from a cross-origin request
	 * @param secureCookie - whether secure cookies are in use
	 * @return - value for the cookie, which is a header for use with "Set-Cookie:"
	 */
	public String getMediaSessionCookieValue(boolean crossOrigin, boolean secureCookie) {
		if (secureCookie) {
			if (crossOrigin) {
				// Secure, cross-origin
				return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; path=/media; HttpOnly; Secure; SameSite=None";
			}
			// Secure, same-origin
			return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; path=/media; HttpOnly; Secure; SameSite=Strict";
		}
		// Not secure
		return COOKIE_NAME + "=" + sessionId.getNumberAndSecret() + "; path=/media; HttpOnly; SameSite=Strict";
	}

	/**
	 * Creates the directive to delete the media session.
	 * @return - directive
	 */
	public static String getMediaSessionDeleteCookieValue() {
		// An expiry date in the past makes the browser drop the cookie. The path must match the
		// one used when setting it, or the cookie is not removed.
		return COOKIE_NAME + "=x; path=/media; expires=Thu, 01 Jan 1970 00:00:00 GMT";
	}

	/**
	 * Creates the value used in the media server to set the session from
	 * the API server to ensure the cookies are set for the correct domain.
	 * The prefix is either the server name or the origin:
	 * <ul>
	 * <li>origin;&lt;token&gt;</li>
	 * <li>server.example;&lt;token&gt;</li>
	 * </ul>
	 * @param server - server to set cookie on
	 * @return - value
	 */
	public String getCookieSetupDirective(String server) {
		// A null server gives the prefix "origin". Each call caches a new token, so repeated calls
		// leave several tokens valid until each one expires.
		return (server == null ? "origin" : server) + ";" + createCookieSetupToken();
	}

	/**
	 * Creates an token that secures the above process and caches it.
	 * @return token
	 */
	private String createCookieSetupToken() {
		String setupToken = StringUtil.generateSecureRandom(20);
		// Maps the token to this source so fromCookieSetupToken can find it for up to 30 seconds.
		setupCache.put(setupToken, this);
		return setupToken;
	}
}
