package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * A video file media type: its MIME type and, when known, its duration in milliseconds.
 */
public class VideoTypeDto {
    public String mimeType;
    public Long duration;
}
