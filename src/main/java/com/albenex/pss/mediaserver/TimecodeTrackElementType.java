package com.albenex.pss.mediaserver;

/**
 * The kinds of element a timecode track setting can show in burnt-in text.
 */
public enum TimecodeTrackElementType {
    TIME_DATE,
    DEVICE_SERIAL,
    OPERATOR,
    FRAME_COUNTER,
    PRE_RECORD_FLAG
}
