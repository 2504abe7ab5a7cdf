package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.importer.chunked.UploadStatus;
import com.albenex.pss.manager.model.AttachedFile;

/**
 * One chunk of a chunked attachment upload: its id, size, status and the attached file record
 * (of type FILE_CHUNK) its bytes are stored in.
 */
public class AttachmentChunk {

    private final String chunkId;
    private final long size;
    private final AttachedFile chunkAttachedFile;
    private volatile UploadStatus status = UploadStatus.Queued;

    public AttachmentChunk(String chunkId, long size, AttachedFile chunkAttachedFile) {
        this.chunkId = chunkId;
        this.size = size;
        this.chunkAttachedFile = chunkAttachedFile;
    }

    public String getChunkId() {
        return chunkId;
    }

    public long getSize() {
        return size;
    }

    public AttachedFile getChunkAttachedFile() {
        return chunkAttachedFile;
    }

    public UploadStatus getStatus() {
        return status;
    }

    public void setStatus(UploadStatus status) {
        this.status = status;
    }

    public boolean isComplete() {
        return status == UploadStatus.Complete;
    }
}
