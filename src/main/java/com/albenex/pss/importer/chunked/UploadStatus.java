package com.albenex.pss.importer.chunked;

/**
 * The state of a chunked upload file or chunk.
 */
public enum UploadStatus {
    Queued,
    InProgress,
    Complete,
    Failed,
    /**
     * All chunks arrived but joining them failed or gave the wrong checksum.
     */
    ReconstituteFailed;

    public boolean hasFailed() {
        return this == Failed || this == ReconstituteFailed;
    }
}
