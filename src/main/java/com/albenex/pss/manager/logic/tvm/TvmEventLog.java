package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The recent TVM events. Each logged event gets the next id and is passed to the TVM event
 * listeners; only the last MAX_EVENTS events are kept.
 */
public class TvmEventLog {
    private static final Log LOG = Log.makeLog();

    private static final int MAX_EVENTS = 1000;

    private final PssServerListenerSet listeners;
    private final ArrayDeque<TvmEvent> events = new ArrayDeque<>();
    private long nextId = 1;

    public TvmEventLog(PssServerListenerSet listeners) {
        this.listeners = listeners;
    }

    /** Logs an event of the device now and tells the listeners; returns the event. */
    public TvmEvent log(String type, String deviceId, String deviceName, String message, TvmEventSeverity severity) {
        TvmEvent event;
        synchronized (events) {
            event = new TvmEvent(nextId++, System.currentTimeMillis(), type, deviceId, deviceName, message, severity);
            events.addLast(event);
            while (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
        LOG.info("Logged %s", event);
        listeners.fireTvmEventLogged(event);
        return event;
    }

    /** The events kept, oldest first. */
    public List<TvmEvent> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
