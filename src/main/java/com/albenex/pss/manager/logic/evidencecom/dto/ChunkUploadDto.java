package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * One block to write: the file it belongs to, its metadata and its bytes.
 */
public class ChunkUploadDto {
    public final String fileId;
    public final FileBlockUploadDto metadata;
    public final byte[] data;

    public ChunkUploadDto(String fileId, FileBlockUploadDto metadata, byte[] data) {
        this.fileId = fileId;
        this.metadata = metadata;
        this.data = data;
    }
}
