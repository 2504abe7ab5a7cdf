package com.albenex.pss.onvif.nvt;

import jakarta.xml.ws.wsaddressing.W3CEndpointReference;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

/**
 * A pull point event subscription of an ONVIF client: the profile (address) it subscribed on, its
 * termination time, and the events queued for it until the client pulls them. The queue is bounded;
 * the oldest events are dropped when it is full.
 */
public class OnvifEventSubscription {
    private static final int MAX_QUEUED_EVENTS = 1000;

    /** One event: its topic, the stream identifier (source) it is about, and its data items. */
    public static class OnvifEvent {
        public static final String TOPIC_RECORDING_JOB_STATE = "tns1:RecordingConfig/JobState";
        public static final String TOPIC_RECORDING_AVAILABLE = "tns1:RecordingHistory/Recording/State";

        public final String topic;
        public final String source;
        public final Date time;
        public final boolean initial;
        public final List<String[]> data = new ArrayList<>();

        public OnvifEvent(String topic, String source, boolean initial) {
            this.topic = topic;
            this.source = source;
            this.time = new Date();
            this.initial = initial;
        }

        public OnvifEvent addData(String name, String value) {
            data.add(new String[] {name, value});
            return this;
        }

        /** The stream of the identifier started (true) or stopped recording. */
        public static OnvifEvent startStopRecordEvent(boolean streaming, String identifier) {
            return new OnvifEvent(TOPIC_RECORDING_JOB_STATE, identifier, false).addData("State", streaming ? "Active" : "Idle");
        }

        /** Footage of the identifier is available for the period. */
        public static OnvifEvent recordingAvailableEvent(String identifier, Date startTimestamp, Date endTimestamp, boolean initial) {
            return new OnvifEvent(TOPIC_RECORDING_AVAILABLE, identifier, initial)
                    .addData("DataFrom", startTimestamp == null ? null : startTimestamp.toInstant().toString())
                    .addData("DataUntil", endTimestamp == null ? null : endTimestamp.toInstant().toString());
        }
    }

    public final UUID uuid = UUID.randomUUID();
    private final OnvifEncoderProfile profile;
    private final Deque<OnvifEvent> events = new ArrayDeque<>();
    private volatile long terminationTimeMillis;
    private volatile W3CEndpointReference subscriptionReference;

    public OnvifEventSubscription(OnvifEncoderProfile profile, long terminationTimeMillis) {
        this.profile = profile;
        this.terminationTimeMillis = terminationTimeMillis;
    }

    public OnvifEncoderProfile getProfile() {
        return profile;
    }

    public W3CEndpointReference getSubscriptionReference() {
        return subscriptionReference;
    }

    public void setSubscriptionReference(W3CEndpointReference subscriptionReference) {
        this.subscriptionReference = subscriptionReference;
    }

    public long getTerminationTimeMillis() {
        return terminationTimeMillis;
    }

    /** Renew: moves the termination time. */
    public void setTerminationTimeMillis(long terminationTimeMillis) {
        this.terminationTimeMillis = terminationTimeMillis;
    }

    public boolean hasExpired(long nowMillis) {
        return nowMillis > terminationTimeMillis;
    }

    public synchronized void addEvent(OnvifEvent event) {
        if (events.size() >= MAX_QUEUED_EVENTS) {
            events.removeFirst();
        }
        events.addLast(event);
    }

    /** Removes and returns up to max queued events, oldest first. */
    public synchronized List<OnvifEvent> pullMessages(int max) {
        List<OnvifEvent> pulled = new ArrayList<>();
        while (pulled.size() < max && !events.isEmpty()) {
            pulled.add(events.removeFirst());
        }
        return pulled;
    }
}
