package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The attach-file request: file name, size in bytes, ingestion key and media type.
 */
public class FileCreationRequestDto {
    public String name;
    public long size;
    public IngestionDto ingestion;
    public MediaTypeDto mediaType;
}
