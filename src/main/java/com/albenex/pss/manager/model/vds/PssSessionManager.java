/*
 * Runs the web server's session handling with sessions held only in memory. They live in a
 * ConcurrentHashMap shared by this handler and its inner PssSessionCache, and a
 * NullSessionDataStore means nothing is persisted. The cache walks that map to act on the PssVisit
 * stored under each session's "VISIT" attribute: it invalidates sessions after configuration
 * changes or for auto-login users, and counts active sessions by kind. Instances are built through
 * create(), which sets up the cache and the reaper executor before doStart schedules feed reaping
 * every SCAVENGE_INTERVAL_SECS. doStop cancels the reaping and closes all feeds.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.feed.FeedsLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.DummyHttpServletRequest;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssApiKeyCvmSite;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.manager.webserver.auth.VdsVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import jakarta.servlet.http.HttpSession;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.ee10.servlet.SessionHandler;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.session.DefaultSessionCache;
import org.eclipse.jetty.session.ManagedSession;
import org.eclipse.jetty.session.NullSessionDataStore;

public class PssSessionManager extends SessionHandler {
	public class PssSessionCache extends DefaultSessionCache {
		/**
		 * The same map instance is handed to the DefaultSessionCache superclass, and is kept here
		 * so the scans below see the live sessions.
		 */
		private final ConcurrentMap<String, ManagedSession> sessions;

		public PssSessionCache(ConcurrentMap<String, ManagedSession> sessions) {
			super(PssSessionManager.this, sessions);
			this.sessions = sessions;
		}

		/**
		 * Notify sessions of global configuration changes
		 */
		public void configurationChanged(ConfigChangeInfo changes) {
			for (Session session : sessions.values()) {
				PssVisit visit = getVisit(session);
				if (visit != null) {
					visit.configurationChanged(changes);

					if (changes.privilegeElevationTimeoutChanged) {
						// The setting is in minutes and is converted to seconds to compare with
						// the visit, so 15 minutes gives 900.
						Integer settingsTimeout = logic.getSettings().getElevationPrivilegeTimeout() != null
								? (logic.getSettings().getElevationPrivilegeTimeout() * 60)
								: null;

						Long visitTimeout = visit.getElevationTimeoutSecondsRemaining();

						PssRole elevatedRole = visit.getLoggedInUser() != null
								? visit.getLoggedInUser().getElevatedRole()
								: null;

						// An elevated session is ended when its remaining elevation exceeds the
						// new limit or is unknown. With a 900-second limit, 1200 seconds remaining
						// invalidates it, while 600 keeps it.
						if (elevatedRole != null
								&& settingsTimeout != null
								&& (visitTimeout == null
										|| visitTimeout > settingsTimeout)) {
							cleanupAndInvalidate(session);
							// The session is already invalidated, so the disabled-user and API-key
							// checks are skipped for it.
							continue;
						}
					}
					// && binds tighter than ||, so this reads as (users updated and this user
					// disabled) or (some deleted key belongs to this visit).
					if (changes.usersUpdated && visit.isLoggedInUserDisabled()
							|| changes.deletedApiKeys != null && changes.deletedApiKeys.stream().anyMatch(visit::hasApiKey)) {
						cleanupAndInvalidate(session);
					}
				}
			}
		}

		public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
			for (Session session : sessions.values()) {
				PssVisit visit = getVisit(session);
				if (visit != null && visit.isForAutoLoginUser(user)) {
					cleanupAndInvalidate(session);
				}
			}
		}

		public void killVdsSessions() {
			for (Session session : sessions.values()) {
				// Any valid session that has a VdsVisit is ended, whatever else it holds.
				if (session.isValid()) {
					VdsVisit visit = VdsVisit.get(session);
					if (visit != null) {
						session.invalidate();
					}
				}
			}
		}

		private PssVisit getVisit(Session session) {
			try {
				// Invalid sessions and sessions whose attribute is missing or not a PssVisit both
				// yield null, so callers need only one null check.
				Object visit = session.isValid() ? session.getAttribute("VISIT") : null;
				return visit instanceof PssVisit ? (PssVisit) visit : null;
			} catch (IllegalStateException ix) {
				// Session invalidated concurrently while we were running
				return null;
			}
		}

		public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeout) {
			PssActiveWebSessionSummary result = new PssActiveWebSessionSummary();

			Long idleLogoutTimeout = PssVisit.getIdleTimeout(logic);

			sessions.values().forEach(s -> {
				PssVisit v = getVisit(s);
				// Sessions past the idle logout timeout, or idle longer than activeTimeout, are
				// not counted. Each remaining session lands in at most one counter, checked in the
				// order API key, logged-in user, anonymous.
				if (v != null && !v.hasTimedOut(idleLogoutTimeout) && !v.isIdle(activeTimeout)) {
					if (v.hasApiKey()) {
						// API-key sessions split into camera-agent sessions and all other API
						// sessions.
						if (v.getApiKeyRole() == ApiKeyRole.CAMERA_AGENT) {
							result.agentSessionCount++;
						} else {
							result.apiSessionCount++;
						}
					} else if (v.allowLoggedInAccess()) {
						result.webUserSessionCount++;
					} else if (v.allowAnonymousAccess()) {
						result.anonSessionCount++;
					}
				}
			});

			return result;
		}
	}

	private static final Log LOG = Log.makeLog();

	/**
	 * Used both as the session housekeeper's scavenge interval and as the initial delay and period
	 * of feed reaping.
	 */
	private static final int SCAVENGE_INTERVAL_SECS = 6;

	private final Logic logic;
	private final FeedsLogic feedsLogic;

	private PssSessionCache sessionCache;
	
	private ScheduledExecutorService reapExecutor;
	private ScheduledFuture<?> reapFuture;

	public PssSessionManager(Logic logic) {
		this.logic = logic;
		this.feedsLogic = logic.feedsLogic();
	}

	/**
	 * Creates PssSessionCache.
	 */
	private void createSessionCache() {
		ConcurrentMap<String, ManagedSession> sessions = new ConcurrentHashMap<>();
		sessionCache = new PssSessionCache(sessions);
		sessionCache.setSessionDataStore(new NullSessionDataStore()); // No session persistence
		setSessionCache(sessionCache);
	}

	public static PssSessionManager create(Logic logic) {
		PssSessionManager pssSessionManager = new PssSessionManager(logic);
		pssSessionManager.setSessionIdPathParameterName(null); // Do not include session ID in URL
		pssSessionManager.setSameSite(logic.getInitSettings().getWebHttpSameSiteCookies());
		pssSessionManager.createSessionCache();
		// The executor is created here, so doStart relies on the instance having been built with
		// create().
		pssSessionManager.reapExecutor = ThreadUtil.newSingleThreadScheduledExecutor("pss-session-reaper", 0L, true, false);
		return pssSessionManager;
	}

	/**
	 * Cancels reaping and stops the executor, skipping each step if its object was never created.
	 */
	public void shutdown() {
		if (reapFuture != null) {
			reapFuture.cancel(true);
		}
		if (reapExecutor != null) {
			reapExecutor.shutdownNow();
		}
	}

	@Override
	public void doStart() throws Exception {
		super.doStart();
		getSessionIdManager().getSessionHouseKeeper().setIntervalSec(SCAVENGE_INTERVAL_SECS);
		// Reaping runs on the dedicated single-thread executor. The first run comes after 6
		// seconds, and each later run starts 6 seconds after the previous one finishes, since
		// scheduleWithFixedDelay measures from the end of each run.
		this.reapFuture = this.reapExecutor.scheduleWithFixedDelay(this::reap, SCAVENGE_INTERVAL_SECS, SCAVENGE_INTERVAL_SECS, TimeUnit.SECONDS);
	}

	protected void shutdownSessions() throws Exception {
		feedsLogic.closeAllFeeds();
	}

	@Override
	public void doStop() throws Exception {
		// Reaping is cancelled first, then all feeds are closed, and only then does Jetty stop the
		// sessions.
		reapFuture.cancel(true);
		shutdownSessions();
		super.doStop();
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// SESSION REAPING (calling feedsLogic.reapAllFeeds())
	//
	// ////////////////////////////////////////////////////////////////////

	public void reap() {
		// Delegates entirely to feedsLogic. The scheduled task calls it, and it is public for
		// direct calls.
		feedsLogic.reapAllFeeds();
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// EXTERNAL API
	//
	// ////////////////////////////////////////////////////////////////////

	public PssActiveWebSessionSummary getActiveWebSessionSummary(Long activeTimeout) {
		return sessionCache.getActiveWebSessionSummary(activeTimeout);
	}

	public HttpCookie createAuthenticatedSession_getCookie(AuditUser user,
			PssLoggedInUser pssUser,
			ApiKey apiKey, PssApiKeyCvmSite cvmApiKey,
			PssSubject subject, String urlPrefix,
			boolean logoutWhenInactive,
			UiBundle.Accessor uiBundleAccessor,
			LoginType loginType,
			boolean isTemporaryLogin) {

		// Use a single element array as a mutable container to pass to newSession
		HttpCookie[] result = new HttpCookie[1];
		// newSession requires an HttpServletRequest; a dummy one is sufficient here.
		DummyHttpServletRequest request = new DummyHttpServletRequest();
		// Create a new session
		newSession(request, null, managedSession -> {
			// Create a visit as a session attribute
			PssVisit visit = new PssVisit(logic,
					user,
					pssUser,
					apiKey,
					cvmApiKey,
					subject,
					uiBundleAccessor,
					loginType);
			// A non-null urlPrefix both sets the visit's custom prefix and marks it for CVM
			// passthrough authentication.
			visit.setCustomUrlPrefix(urlPrefix);
			visit.setCvmPassthroughAuth(urlPrefix != null);
			visit.setAutoLogoutIfInactive(logoutWhenInactive);
			visit.setTemporary(isTemporaryLogin);
			// Stored under "VISIT", the attribute name that getVisit in the cache reads back.
			managedSession.setAttribute("VISIT", visit);
			// Return the cookie to the caller
			result[0] = getSessionCookie(managedSession, request.isSecure());
		});
		return result[0];
	}

	/**
	 * Terminate all open auto-login sessions for the given user. Regular non
	 * auto-login sessions are not terminated.
	 */
	public void killSessionsForAutoLoginUser(PssUserOrGroup user) {
		sessionCache.killSessionsForAutoLoginUser(user);
	}

	/**
	 * Notify sessions of global configuration changes.
	 */
	public void configurationChanged(ConfigChangeInfo changes) {
		sessionCache.configurationChanged(changes);
	}

	/**
	 * Terminate all VDS-owned sessions.
	 */
	public void killVdsSessions() {
		sessionCache.killVdsSessions();
	}

	/**
	 * Retrieve ManagedSession by ID. Unlike SessionHandler.getManagedSession(id),
	 * this will not throw an exception for an invalid ID, returning null instead.
	 */
	public ManagedSession getManagedSessionById(String id) {
		// A null id returns null without a lookup, and any other lookup failure is logged and also
		// turns into null.
		if (id == null) {
			return null;
		}
		try {
			return getManagedSession(id);
		} catch (Exception e) {
			LOG.error(e, "Error retrieving session for id: %s. Returning null.", id);
			return null;
		}
	}

	private void cleanupAndInvalidate(Session session) {
		// Feed cleanup takes the servlet-facing HttpSession and runs before invalidation. If no
		// API object is available, cleanup is skipped but the session is still invalidated.
		HttpSession httpSession = (HttpSession) session.getApi();
		if (httpSession != null) {
			feedsLogic.cleanup(httpSession);
		}
		session.invalidate();
	}
}
