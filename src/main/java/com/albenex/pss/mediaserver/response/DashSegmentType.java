package com.albenex.pss.mediaserver.response;

/**
 * Which stream a DASH segment request is for.
 */
public enum DashSegmentType {
    VIDEO,
    AUDIO
}
