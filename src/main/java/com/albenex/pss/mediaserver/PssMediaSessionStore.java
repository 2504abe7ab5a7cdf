package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The media sessions a media server has loaded, by number. Sessions unused for a while are reaped,
 * and a session is dropped at once when the resource store reports it gone.
 */
public class PssMediaSessionStore implements MediaSessionListener {

    private static final Log LOG = Log.makeLog();

    /**
     * A session unused for this long is dropped (reloaded from the store if used again). The code
     * names no value; ten minutes outlasts a paused player.
     */
    static final long SESSION_IDLE_MS = 10 * 60 * 1000;

    private final Map<Integer, PssMediaSession> sessions = new ConcurrentHashMap<>();

    public PssMediaSession findOrCreateSession(int number, InitSettings initSettings) {
        return sessions.computeIfAbsent(number, n -> new PssMediaSession(n, initSettings));
    }

    /**
     * Drops sessions not touched within {@link #SESSION_IDLE_MS} of now.
     */
    public void reapSessions(long now) {
        sessions.values().removeIf(session -> {
            boolean idle = now - session.getLastTouched() > SESSION_IDLE_MS;
            if (idle) {
                LOG.info("Reaping idle media session %s", session);
            }
            return idle;
        });
    }

    @Override
    public void sessionGone(int sessionNumber) {
        sessions.remove(sessionNumber);
    }
}
