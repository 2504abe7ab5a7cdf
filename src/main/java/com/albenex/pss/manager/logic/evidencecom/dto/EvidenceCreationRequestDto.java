package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The create-evidence request: the ingestion key and the evidence metadata.
 */
public class EvidenceCreationRequestDto {
    public IngestionDto ingestion;
    public EvidenceMetadataDto metadata;
}
