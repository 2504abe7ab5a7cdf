package com.albenex.pss.manager.model.custom_fields;

/** SKELETON */
public class CustomField {
    public enum CustomFieldPurpose {
        ACCESS_REASON, CC_VAULT, INCIDENT, INCIDENT_CLIP, INCIDENT_DELETE, MEDIA, PLAYBACK_REASON, RECORDING_REVIEW, SHARE_REASON;
    }
    public enum FieldPermGroup {
        PUBLIC;
    }
    public enum CustomFieldFieldType {
        CLIP_COUNT, CLIP_DEVICE, CLIP_DURATION, CLIP_NOTES, CLIP_OPERATOR, CREATION_TIME, MEDIA_DURATION, MEDIA_OPERATOR, MEDIA_ORIGIN, MEDIA_RECORDING_ID, MEDIA_START_TIME, MEDIA_VIDEO_ID, OWNER, SIGNATURE, UPDATE_TIME, USER_DEFINED;
    }
    public enum CustomFieldValueType {
        COMPUTED_AUTO_DELETE, DATE, ENUMERATION, NUMBER, TEXT, TEXT_LIST, TIMESTAMP, URL;
    }
    public enum FieldColumnWidth {
        MEDIUM, NARROW, WIDE;
    }
}
