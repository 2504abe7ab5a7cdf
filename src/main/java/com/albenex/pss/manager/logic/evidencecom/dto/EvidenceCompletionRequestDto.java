package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The complete-evidence request; it carries the same ingestion key and metadata as the creation.
 */
public class EvidenceCompletionRequestDto extends EvidenceCreationRequestDto {
}
