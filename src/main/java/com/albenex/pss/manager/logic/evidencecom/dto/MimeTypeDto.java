package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * A file media type given by its MIME type alone.
 */
public class MimeTypeDto {
    public String mimeType;
}
