package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * The service's answer to a file request: the file id.
 */
public class FileResponseDto {
    public String id;

    @Override
    public String toString() {
        return "FileResponseDto [id=" + id + "]";
    }
}
