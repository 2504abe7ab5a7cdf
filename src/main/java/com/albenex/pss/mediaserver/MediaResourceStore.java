package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.webserver.api.MediaSessionId;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The media resources that API sessions have made playable, kept on the database core. Each media
 * session holds resources in media groups (one per client view, named by the client's mgroup id);
 * a group lives while the client's feed keeps touching it and {@link #reap()} drops groups that
 * have not been touched for a while, then sessions that have no groups left. Media servers read
 * the store through {@link ReadableMediaResourceStore}.
 */
public class MediaResourceStore implements ReadableMediaResourceStore {

    private static final Log LOG = Log.makeLog();

    /**
     * A group untouched for this long is dropped. The code names no value; feeds touch their
     * groups on every poll, so two minutes leaves room for several missed polls.
     */
    static final long GROUP_TIMEOUT_MS = 120_000;

    private final Map<Integer, Session> sessions = new HashMap<>();
    private final List<MediaSessionListener> listeners = new CopyOnWriteArrayList<>();

    private static class Group {
        long lastTouched;
        final Map<String, MediaResourceDto> resources = new HashMap<>();

        Group(long now) {
            lastTouched = now;
        }
    }

    private static class Session {
        final String secret;
        final Map<String, Group> groups = new HashMap<>();

        Session(String secret) {
            this.secret = secret;
        }

        MediaResourceDto find(String resourceName) {
            for (Group group : groups.values()) {
                MediaResourceDto resource = group.resources.get(resourceName);
                if (resource != null) {
                    return resource;
                }
            }
            return null;
        }
    }

    /**
     * Adds (or replaces) a resource in a media group of a session, creating either as needed. The
     * resource is stamped with the session's number and secret.
     * @param sessionId - the media session
     * @param mgroupId - the client's media group
     * @param resource - the resource; its name is the key
     */
    public synchronized void put(MediaSessionId sessionId, String mgroupId, MediaResourceDto resource) {
        long now = System.currentTimeMillis();
        Session session = sessions.get(sessionId.number);
        if (session == null || !isSameSecret(session.secret, sessionId.secret)) {
            if (session != null) {
                LOG.info("media session %s replaced", sessionId.number);
                notifyGone(sessionId.number);
            }
            session = new Session(sessionId.secret);
            sessions.put(sessionId.number, session);
        }
        Group group = session.groups.computeIfAbsent(mgroupId, id -> new Group(now));
        group.lastTouched = now;
        resource.sessionNumber = sessionId.number;
        resource.sessionSecret = sessionId.secret;
        group.resources.put(resource.name, resource);
    }

    /**
     * Returns a resource of a session, or null.
     */
    public synchronized MediaResourceDto get(int sessionNumber, String resourceName) {
        Session session = sessions.get(sessionNumber);
        return session == null ? null : session.find(resourceName);
    }

    /**
     * Keeps the named media groups of a session alive. Unknown sessions and groups are ignored;
     * a session whose secret does not match is not touched.
     */
    public synchronized void touch(MediaSessionId sessionId, String[] mgroupIds) {
        Session session = sessions.get(sessionId.number);
        if (session == null || !isSameSecret(session.secret, sessionId.secret)) {
            return;
        }
        long now = System.currentTimeMillis();
        for (String mgroupId : mgroupIds) {
            Group group = session.groups.get(mgroupId.trim());
            if (group != null) {
                group.lastTouched = now;
            }
        }
    }

    /**
     * Deletes a media session and all its resources (on logout).
     */
    public void deleteSession(MediaSessionId sessionId) {
        if (sessionId == null) {
            return;
        }
        boolean removed;
        synchronized (this) {
            Session session = sessions.get(sessionId.number);
            removed = session != null && isSameSecret(session.secret, sessionId.secret);
            if (removed) {
                sessions.remove(sessionId.number);
            }
        }
        if (removed) {
            notifyGone(sessionId.number);
        }
    }

    /**
     * Drops media groups that have not been touched within {@link #GROUP_TIMEOUT_MS}, and
     * sessions left with no groups. Run every 15 seconds by the logic.
     */
    public void reap() {
        long now = System.currentTimeMillis();
        List<Integer> gone = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<Integer, Session>> it = sessions.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Session> entry = it.next();
                entry.getValue().groups.values().removeIf(group -> now - group.lastTouched > GROUP_TIMEOUT_MS);
                if (entry.getValue().groups.isEmpty()) {
                    it.remove();
                    gone.add(entry.getKey());
                }
            }
        }
        for (Integer sessionNumber : gone) {
            notifyGone(sessionNumber);
        }
    }

    @Override
    public void getAsync(int sessionNumber, String resourceName, String annotationId, Consumer<MediaResourceDto> callback) {
        // The resource carries all of its annotations, so the id needs no separate lookup here.
        callback.accept(get(sessionNumber, resourceName));
    }

    @Override
    public void addSessionListener(MediaSessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSessionListener(MediaSessionListener listener) {
        listeners.remove(listener);
    }

    private void notifyGone(int sessionNumber) {
        for (MediaSessionListener listener : listeners) {
            try {
                listener.sessionGone(sessionNumber);
            } catch (RuntimeException e) {
                LOG.error(e, "media session listener failed for %s", sessionNumber);
            }
        }
    }

    private static boolean isSameSecret(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
