package com.albenex.pss.manager.logic.vds;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * A request the central manager queues on a site's {@link VdsClientSession}. The site collects
 * queued events when it polls and answers each one by its id; the answer completes the event,
 * wakes anyone waiting for it and runs its callback once.
 * <p>
 * The requests are export, configuration, upgrade, proxy data, web session setup, device and
 * dock controller updates and replication idle; an event is kept to an id, a type and the payload
 * object, packed with the session's transport.
 */
public class VdsClientEvent {

    public enum Type {
        EXPORT_REQUEST,
        CONFIGURATION,
        PLATFORM_CHANGE_REQUEST,
        PROXY_HTTP,
        WEB_SESSION_SETUP,
        REPLICATION_IDLE,
        UPDATE_DEVICE,
        UPDATE_DOCK_CONTROLLER,
        INCIDENT_CONTROL_CHANGE,
        WINDOWS_AUTH
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private final long id = NEXT_ID.getAndIncrement();
    private final Type type;
    private final Object payload;
    private final transient Consumer<VdsClientEvent> callback;
    private final transient CountDownLatch done = new CountDownLatch(1);
    private transient VdsClientEventResponse result;

    public VdsClientEvent(Type type, Object payload, Consumer<VdsClientEvent> callback) {
        this.type = type;
        this.payload = payload;
        this.callback = callback;
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public Object getPayload() {
        return payload;
    }

    /**
     * The answer; null until the event completed.
     */
    public synchronized VdsClientEventResponse getResult() {
        return result;
    }

    public boolean isComplete() {
        return done.getCount() == 0;
    }

    /**
     * Completes the event with the given answer; later calls are ignored. Returns false when it
     * was already complete.
     */
    public boolean complete(VdsClientEventResponse response) {
        synchronized (this) {
            if (result != null) {
                return false;
            }
            result = response;
        }
        done.countDown();
        if (callback != null) {
            callback.accept(this);
        }
        return true;
    }

    /**
     * Waits up to timeoutMs for the answer; a timeout completes the event as failed.
     */
    public VdsClientEventResponse await(long timeoutMs) {
        try {
            if (!done.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                complete(VdsClientEventResponse.failed("No response from site within " + timeoutMs + " ms"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            complete(VdsClientEventResponse.failed("Interrupted waiting for site"));
        }
        return getResult();
    }

    @Override
    public String toString() {
        return "VdsClientEvent[" + id + " " + type + "]";
    }
}
