/*
 * Enumerates notification event kinds, each with a dotted lower-case key that configuration text
 * is matched against and a readable description.
 */
package com.albenex.pss.manager.logic.notification;

public enum NotificationEventType {
    ESCALATION_START("escalation.start", "escalation start"),
    ESCALATION_STOP("escalation.stop", "escalation stop"),
    STREAM_START("stream.start", "stream start"),
    STREAM_STOP("stream.stop", "stream stop"),
    FIRST_LOG_IN("first.login","first log in"),
    STORAGE_FULL("storage.full", "storage full"),
    REPORT("report", "report"),
    TEST("test", "test");

    /**
     * Key that NotificationReceiver.setEvent compares lower-cased config tokens with, e.g.
     * "stream.start"; it differs from the constant's name(), such as STREAM_START.
     */
    private final String name;
    private final String description;

    NotificationEventType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the description, so string concatenation and logging show "escalation start" rather
     * than ESCALATION_START.
     */
    @Override
    public String toString() {
        return description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
