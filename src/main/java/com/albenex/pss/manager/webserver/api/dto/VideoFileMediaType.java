package com.albenex.pss.manager.webserver.api.dto;

/**
 * The kind of media a video file holds.
 */
public enum VideoFileMediaType {
    VIDEO,
    AUDIO,
    IMAGE
}
