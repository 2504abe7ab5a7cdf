package com.albenex.pss.manager.logic.notification;

/**
 * The kinds of in-app notification a user sees and acknowledges, each with its own last
 * acknowledgement time.
 */
public enum NotificationType {
    SHARED_VIDEO,
    OWNER_VIDEO_CHANGED,
    SHARED_INCIDENT,
    OWNER_INCIDENT_CHANGED,
    RECORDED_VIDEO_DOWNLOADED,
    COMPLETED_EXPORTS,
    FAILED_EXPORTS,
    COMPLETED_IMPORTS,
    REDACT_READY,
    COMPLETED_REDACTION,
    ERROR_REDACTION
}
