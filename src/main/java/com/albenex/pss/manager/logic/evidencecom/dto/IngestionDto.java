package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The ingestion part of an ingestion API request: the client's unique key, which ties the create
 * and complete calls of one evidence item or file together.
 */
public class IngestionDto {
    public String uniqueKey;
}
