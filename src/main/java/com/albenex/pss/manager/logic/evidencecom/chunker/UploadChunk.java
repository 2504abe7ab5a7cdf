package com.albenex.pss.manager.logic.evidencecom.chunker;

/**
 * The record an upload job keeps of a chunk still outstanding: its index.
 */
public class UploadChunk {
    final int index;

    public UploadChunk(int index) {
        this.index = index;
    }
}
