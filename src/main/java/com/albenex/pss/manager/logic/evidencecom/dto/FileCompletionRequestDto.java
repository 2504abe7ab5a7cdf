package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The complete-file request: the ingestion key the file was created with.
 */
public class FileCompletionRequestDto {
    public IngestionDto ingestion;
}
