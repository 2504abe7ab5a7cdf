package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The service's answer to an evidence request: the evidence id.
 */
public class EvidenceResponseDto {
    public String id;

    @Override
    public String toString() {
        return "EvidenceResponseDto [id=" + id + "]";
    }
}
