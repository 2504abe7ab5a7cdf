package com.albenex.pss.manager.audit;

/** SKELETON */
public enum LoginAuditEventType {
    CHANGE_PASSWORD_FAILED, LOGIN, ROLE_ELEVATION_FAILED, RTSP_LOGIN;
}
