package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The media type of a file being attached: either video or other; the one not used stays null.
 */
public class MediaTypeDto {
    public VideoTypeDto video;
    public MimeTypeDto other;
}
