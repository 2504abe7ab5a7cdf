package com.albenex.pss.manager.auth;

import java.util.Locale;

/**
 * What a scoped permission lets its holder do. Together with the category and a
 * PssPermissionRelationship it identifies one permission of a family such as VIDEO_ACCESS_OWNED,
 * VIDEO_ACCESS_SHARED, VIDEO_ACCESS_SUPERVISED and VIDEO_ACCESS_ALL.
 */
public enum PssPermissionAction {
    ACCESS,
    ACCESS_DELETED,
    ADD_ATTACHMENT,
    ADD_NETWORK,
    ADD_TO_INCIDENT,
    ADMIN,
    ANON_SHARE,
    ASSIGN,
    CCVAULT_COMMIT,
    CHANGE_OWNER,
    CHANGE_PASSWORD,
    CHANGE_TOUCH_ASSIGN,
    CLONE,
    DELETE,
    DERESTRICT,
    DISABLE,
    EDIT,
    EDIT_2FA,
    EDIT_ASSISTED_TRANSCRIPTION,
    EDIT_AUTHENTICATION_ID,
    EDIT_CUSTOM_FIELD,
    EDIT_DISPLAY_NAME,
    EDIT_EMAIL,
    EDIT_EXTERNAL_APP_CONFIG,
    EDIT_GROUPS,
    EDIT_LOCATION,
    EDIT_MOBILE,
    EDIT_NETWORK,
    EDIT_ROLES,
    EDIT_SHARING,
    EDIT_TRANSFORM,
    EDIT_USER_PROPERTY,
    ENABLE,
    ENFORCE_PASSWORD_CHANGE,
    EXPORT,
    EXPUNGE,
    FETCH,
    LIST,
    MANAGE,
    PLAY,
    PLAY_CLIPS,
    PREPARATIONS,
    PROVISION,
    REINSTATE,
    REMOVE_NETWORK,
    REQUEST_RATF,
    RESTRICT,
    RETURN,
    SHARE,
    SUBMIT_ASSISTED_TRANSCRIPTION,
    TEST_EMAIL_NOTIFICATION,
    TEST_MOBILE_NOTIFICATION,
    UNENFORCE_PASSWORD_CHANGE,
    VERIFY_ASSISTED_TRANSCRIPTION,
    VIEW,
    VIEW_ASSISTED_TRANSCRIPTION,
    VIEW_AUDIT_LOG,
    VIEW_LIVE,
    VIEW_ON_DASHBOARD,
    VIEW_PERM_REPORT,
    VIEW_RTSP,
    VIEW_SCHEDULED_DELETION_DATE,
    VIEW_SHARE;

    /**
     * The identifier sent to web clients: the constant's name in lower case.
     */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
