package com.albenex.pss.manager.logic.feed;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.api.feed.SubscriptionExecutorFactory;
import com.albenex.pss.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import jakarta.servlet.http.HttpSession;

/**
 * The event feeds of web sessions: each HTTP session gets one feeds manager, kept in the session,
 * and feed subscriptions do their work on one shared executor.
 */
public class FeedsLogic {

    private static final Log LOG = Log.makeLog();

    private static final String SESSION_ATTRIBUTE = FeedsLogic.class.getName() + ".manager";

    private final Logic logic;

    private final ExecutorService subscriptionExecutor;

    /** The feeds managers of all live sessions, for reaping and closing them all. */
    private final Set<SessionFeedsManager> managers = ConcurrentHashMap.newKeySet();

    public FeedsLogic(Logic logic, SubscriptionExecutorFactory subscriptionExecutorFactory) {
        this.logic = logic;
        this.subscriptionExecutor = subscriptionExecutorFactory.createExecutorService();
    }

    /**
     * The session's feeds manager, made and kept in the session on first use.
     */
    public SessionFeedsManager createManager(HttpSession session) {
        synchronized (session) {
            SessionFeedsManager manager = getManager(session);
            if (manager == null) {
                manager = new SessionFeedsManager(logic);
                session.setAttribute(SESSION_ATTRIBUTE, manager);
                managers.add(manager);
            }
            return manager;
        }
    }

    /** The session's feeds manager, or null if it has none. */
    public SessionFeedsManager getManager(HttpSession session) {
        Object manager = session == null ? null : session.getAttribute(SESSION_ATTRIBUTE);
        return manager instanceof SessionFeedsManager m ? m : null;
    }

    /**
     * Closes the feeds of a session that is ending and forgets its manager.
     */
    public void cleanup(HttpSession session) {
        SessionFeedsManager manager;
        synchronized (session) {
            manager = getManager(session);
            if (manager != null) {
                session.removeAttribute(SESSION_ATTRIBUTE);
            }
        }
        if (manager != null) {
            managers.remove(manager);
            manager.closeAll("Session ended");
        }
    }

    /**
     * Drops the expired feeds of every session; run periodically by the session manager.
     */
    public void reapAllFeeds() {
        for (SessionFeedsManager manager : managers) {
            try {
                manager.reapExpired();
            } catch (Throwable t) {
                LOG.error(t, "Error reaping feeds");
            }
        }
    }

    /**
     * Closes the feeds of every session, when the web server stops.
     */
    public void closeAllFeeds() {
        for (SessionFeedsManager manager : managers) {
            managers.remove(manager);
            manager.closeAll("Server stopping");
        }
    }

    public ExecutorService getSubscriptionExecutorService() {
        return subscriptionExecutor;
    }

    public void shutdown() {
        LOG.info("Stopping feed subscriptions");
        subscriptionExecutor.shutdownNow();
    }
}
