package com.albenex.pss.manager.audit;

/**
 * The kinds of log-in event that are audited.
 */
public enum LoginAuditEventType {
    LOGIN,
    RTSP_LOGIN,
    CHANGE_PASSWORD_FAILED,
    ROLE_ELEVATION_FAILED
}
