/*
 * Sends and receives binary WebSocket frames, each made of one length byte, the UTF-8 name of a
 * GridMessageType constant and an optional JSON body. Incoming frames are parsed in
 * onWebSocketBinary, which records the receive time and passes the rest of the buffer to
 * handleMessage; subclasses override handleMessage. Outgoing messages go through encodeJson and
 * then sendRaw, which stamps the send time under sendLock. For request/response calls,
 * sendJsonAndWaitForResponse registers a sequence number in requests and blocks until
 * handleResponse fills in the reply, the timeout passes, or error is set and abortAllRequests
 * wakes it. Failures close the session and report through onWebSocketError.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.SequencedMessage;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public abstract class GridWebSocket implements Session.Listener.AutoDemanding {

    /**
     * Shared by every socket; a Gson instance can be used from several threads at once.
     */
    private static Gson gson = MetadataGsonBuilder.createGridGson();

    /**
     * The response stays null until handleResponse stores the reply; the object is also the
     * monitor that the waiting thread and handleResponse synchronize on.
     */
    private static class OutstandingRequest {
        SequencedMessage response;
    }

    protected Session session;
    /**
     * When true, sendRaw drops outgoing frames and waiting requests fail; abortAllRequests expects
     * it to be set already.
     */
    protected boolean error;

    /**
     * Sequence numbers start at 0, and getAndIncrement gives concurrent callers distinct values.
     */
    private AtomicInteger nextSeqNo = new AtomicInteger();
    /**
     * A plain HashMap, so every access synchronizes on the map itself.
     */
    private HashMap<Integer, OutstandingRequest> requests = new HashMap<>();

    private Object sendLock = new Object();

    private long lastTx;
    private long lastRx;

    public boolean hasError() {
        return error;
    }

    public void onWebSocketOpen(Session session) {
        this.session = session;
    }

    public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
        int len = payload.remaining();
        if (len > 0) {
            try {
                // Masking with 0xff reads the byte as unsigned, so 0xC8 gives 200 rather than -56;
                // 200 is then rejected by the 1 to 128 check.
                int msgTypeLen = payload.get() & 0xff;
                if (msgTypeLen <= 0 || msgTypeLen > 128)
                    throw new IOException("Invalid message type len " + msgTypeLen);
                byte[] msgTypeBytes = new byte[msgTypeLen];
                try {
                    // Advances the buffer past the name, so handleMessage sees only the body; a
                    // frame shorter than the stated length throws BufferUnderflowException.
                    payload.get(msgTypeBytes);
                } catch (BufferUnderflowException e) {
                    throw new IOException("Failed to read message type", e);
                }
                String msgTypeStr = new String(msgTypeBytes, StandardCharsets.UTF_8);
                GridMessageType messageType;
                try {
                    // The name must match a constant exactly, including case.
                    messageType = Enum.valueOf(GridMessageType.class, msgTypeStr);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid message type " + msgTypeStr);
                }
                // Only frames with a valid header count as received traffic.
                lastRx = System.currentTimeMillis();
                handleMessage(messageType, payload);
            } catch (IOException e) {
                session.close();
                onWebSocketError(e);
            }
        }
        // Reached for empty frames, which are ignored, and after an IOException has been handled.
        callback.succeed();
    }

    /**
     * Subclasses handle their own types and call this for the rest, so an unexpected type ends in
     * an Error.
     */
    protected void handleMessage(GridMessageType messageType, ByteBuffer byteBuffer) {
        throw new Error("Don't know how to handle " + messageType + " message");
    }

    /**
     * Text frames are not part of the protocol; they are reported but the session is not closed
     * here.
     */
    public void onWebSocketText(String message) {
        onWebSocketError(new Exception("Unexpected onWebSocketText"));
    }

    /**
     * Only encoding errors are caught here; send failures reach the callback in sendRaw.
     */
    protected void sendJson(GridMessageType messageType, Object payload) {
        try {
            sendRaw(encodeJson(messageType, payload));
        } catch (IOException e) {
            session.close();
            onWebSocketError(e);
        }
    }

    /**
     * For WORKER_HELLO the frame starts with 12, then the 12 name bytes, then the JSON; a null
     * payload gives a frame with only the header.
     */
    protected static byte[] encodeJson(GridMessageType messageType, Object payload) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] msgTypeBytes = messageType.name().getBytes(StandardCharsets.UTF_8);
        // a single length byte precedes the message type name
        baos.write(msgTypeBytes.length);
        baos.write(msgTypeBytes);
        if (payload != null) {
            // Closing the writer flushes its buffered characters, and closing a
            // ByteArrayOutputStream does not stop toByteArray from working.
            try (OutputStreamWriter writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
                gson.toJson(payload, writer);
            }
        }
        return baos.toByteArray();
    }

    protected void sendRaw(byte[] bytesToSend) {
        if (error)
            return;
        // A successful send needs no action; a failed one closes the session and reports the
        // error.
        Callback callback = Callback.from(
                () -> {
                },
                t -> {
                    session.close();
                    onWebSocketError(t);
                });
        // Holding the lock keeps the lastTx stamp and the order of sendBinary calls matched across
        // threads.
        synchronized (sendLock) {
            lastTx = System.currentTimeMillis();
            session.sendBinary(ByteBuffer.wrap(bytesToSend), callback);
        }
    }

    protected <T> T decodeJson(Class<T> cls, ByteBuffer buffer) {
        // Decodes every remaining byte as UTF-8; after onWebSocketBinary that is only the body.
        return gson.fromJson(StandardCharsets.UTF_8.decode(buffer).toString(), cls);
    }

    protected <T extends SequencedMessage> T sendJsonAndWaitForResponse(GridMessageType messageType, SequencedMessage payload, long timeout, Class<T> responseType) throws InterruptedException, IOException {
        int seq = nextSeqNo.getAndIncrement();
        long expiryTime = System.currentTimeMillis() + timeout;
        OutstandingRequest request = new OutstandingRequest();
        synchronized (requests) {
            // Registered before sending, so a reply that arrives quickly still finds its entry.
            requests.put(seq, request);
        }
        try {
            // Writes the sequence number into the caller's payload object before it is serialized.
            payload.seq = seq;
            sendJson(messageType, payload);
            // The flag and the response are checked while holding the request monitor, so
            // handleResponse cannot set the response and notify between the check and the wait.
            synchronized (request) {
                // Loops to absorb wakeups that change nothing; with a 5000 ms timeout and a wakeup
                // after 3000 ms, the next wait is 2000 ms.
                while (!error && request.response == null) {
                    long togo = expiryTime - System.currentTimeMillis();
                    // wait(0) would block forever, so zero remaining time also counts as expired
                    if (togo <= 0) {
                        throw new IOException("Request timed out");
                    }
                    request.wait(togo);
                }
                if (error) {
                    throw new IOException("WebSocket error during request");
                } else if (!responseType.isInstance(request.response)) {
                    throw new IOException("Invalid response class; expected " + responseType + ", got " + request.response.getClass());
                } else {
                    // The isInstance check above is what justifies this unchecked cast.
                    return (T) request.response;
                }
            }
        } finally {
            // Runs on every exit path, so a reply arriving after a timeout finds no entry and
            // handleResponse ignores it.
            synchronized (requests) {
                requests.remove(seq);
            }
        }
    }

    protected void abortAllRequests() {
        // The assert runs only when assertions are enabled; the woken waiters rely on error being
        // set so they throw instead of waiting again.
        assert error;
        synchronized (requests) {
            // Takes requests and then each request monitor; handleResponse releases requests
            // before taking a request monitor.
            for (OutstandingRequest req : requests.values()) {
                synchronized (req) {
                    req.notifyAll();
                }
            }
        }
    }

    protected void handleResponse(SequencedMessage response) {
        OutstandingRequest req;
        synchronized (requests) {
            // A sequence number that is unknown or has already been removed gives null, and the
            // response is dropped.
            req = requests.get(response.seq);
        }
        if (req != null) {
            synchronized (req) {
                req.response = response;
                req.notifyAll();
            }
        }
    }

    protected String getStatsStr() {
        // A timestamp of zero means nothing has been sent or received yet.
        return "Last RX: " + (lastRx == 0 ? "never" : new Date(lastRx).toString()) + ", Last Tx: " + (lastTx == 0 ? "never" : new Date(lastTx).toString());
    }
}
