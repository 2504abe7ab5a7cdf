package com.albenex.pss.manager.auth;

import java.util.Locale;

/**
 * The group a permission belongs to. The declaration order sets the order in which categories
 * are listed (see PssPermission.getDisplayOrder). INTERNAL, AGENT_SPECIAL and REMOVED hold
 * permissions that are not offered to users.
 */
public enum PssPermissionCategory {
    LOGIN,
    VIDEO,
    INCIDENT,
    INCIDENT_CLIP,
    COMPUTER_ANALYSIS,
    CUSTOM_FIELDS,
    RECORDER,
    DOCK_CONTROLLER,
    VEHICLE,
    MOBILE_APP,
    IVR,
    TVM,
    EXPORT,
    ASSET_MANAGEMENT,
    REPORTS,
    AUDIT,
    USER,
    USER_GROUP,
    RECORDING_REVIEW,
    SITES,
    DASHBOARD_NOTIFICATION,
    NOTIFICATION_RECEIVE,
    SETTINGS,
    SYSTEM,
    INTERNAL,
    AGENT_SPECIAL,
    REMOVED;

    /**
     * The identifier sent to web clients: the constant's name in lower case.
     */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
