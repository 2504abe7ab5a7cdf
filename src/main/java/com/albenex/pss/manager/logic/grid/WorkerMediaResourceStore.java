/*
 * Answers media resource lookups on a worker by asking the core. getAsync sends a MEDIA_QUERY with
 * a fresh message id and parks the callback under that id. handleResponse removes the callback and
 * passes it the core's resource. abortAll gives null to every lookup still waiting. Session-gone
 * notices are passed on to each registered listener.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.mediaserver.MediaResourceDto;
import com.albenex.pss.mediaserver.MediaSessionListener;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;
import com.albenex.pss.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * The media resource store of a media worker: the resources live on the core, so each lookup is
 * a MEDIA_QUERY whose answer goes to the caller's callback, and the core's MEDIA_SESSION_GONE
 * notices go to the session listeners.
 */
public class WorkerMediaResourceStore implements ReadableMediaResourceStore {
    private static final Log LOG = Log.makeLog();

    private final GridWorkerWebSocket socket;
    private final AtomicInteger nextMsgId = new AtomicInteger(1);
    /**
     * Callbacks of lookups still waiting for the core, keyed by message id.
     */
    private final Map<Integer, Consumer<MediaResourceDto>> outstanding = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while sessionGone iterates over them.
     */
    private final CopyOnWriteArrayList<MediaSessionListener> listeners = new CopyOnWriteArrayList<>();

    public WorkerMediaResourceStore(GridWorkerWebSocket socket) {
        this.socket = socket;
    }

    @Override
    public void getAsync(int sessionNumber, String resourceName, String annotationId, Consumer<MediaResourceDto> callback) {
        MediaQueryMsg query = new MediaQueryMsg();
        query.msgId = nextMsgId.getAndIncrement();
        query.sessionNumber = sessionNumber;
        query.resourceName = resourceName;
        query.annotationId = annotationId;
        // The callback is stored before the query is sent, so an immediate answer still finds it.
        outstanding.put(query.msgId, callback);
        socket.sendJson(GridMessageType.MEDIA_QUERY, query);
    }

    public void handleResponse(MediaQueryRespMsg resp) {
        // A null response, or one whose id has already been answered or aborted, finds no callback
        // and is only logged.
        Consumer<MediaResourceDto> callback = resp == null ? null : outstanding.remove(resp.msgId);
        if (callback == null) {
            LOG.warn("Media query response without a query: %s", resp == null ? null : resp.msgId);
            return;
        }
        callback.accept(resp.resource);
    }

    public void sessionGone(Integer sessionNumber) {
        // A null session number notifies no listener.
        if (sessionNumber == null) {
            return;
        }
        for (MediaSessionListener listener : listeners) {
            listener.sessionGone(sessionNumber);
        }
    }

    /** The socket has gone: waiting lookups get no resource. */
    public void abortAll() {
        for (Integer id : outstanding.keySet()) {
            // remove returns null if handleResponse took the same entry first, so no callback is
            // run twice.
            Consumer<MediaResourceDto> callback = outstanding.remove(id);
            if (callback != null) {
                callback.accept(null);
            }
        }
    }

    @Override
    public void addSessionListener(MediaSessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSessionListener(MediaSessionListener listener) {
        listeners.remove(listener);
    }
}
