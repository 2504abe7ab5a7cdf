package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the attached file upload metadata.
 */
public class AttachedFileUploadMetadataAdto {

    public String fileName;
    public long size;
    public boolean chunked;
    public String chunkSha256;
    public AttachedFileChunkedFileInfoAdto chunkInfo;
    public Long id;
}
