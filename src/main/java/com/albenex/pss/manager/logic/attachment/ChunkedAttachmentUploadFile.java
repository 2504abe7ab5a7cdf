package com.albenex.pss.manager.logic.attachment;

import com.albenex.pss.manager.model.AttachedFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An attachment being uploaded in chunks: the attached file it will become, its size and SHA-256
 * checksum (hex), and its chunks (ids "0", "1", ...), each stored in its own chunk file until they
 * are joined.
 */
public class ChunkedAttachmentUploadFile {

    private final String fileId;
    private final AttachedFile attachedFile;
    private final String checksum;
    private final long size;
    private final Map<String, AttachmentChunk> chunks = new LinkedHashMap<>();
    private final long createdMs = System.currentTimeMillis();
    private boolean completed;

    public ChunkedAttachmentUploadFile(String fileId, AttachedFile attachedFile, String checksum, long size, List<AttachmentChunk> chunkList) {
        this.fileId = fileId;
        this.attachedFile = attachedFile;
        this.checksum = checksum;
        this.size = size;
        for (AttachmentChunk chunk : chunkList) {
            chunks.put(chunk.getChunkId(), chunk);
        }
    }

    public String getFileId() {
        return fileId;
    }

    public AttachedFile getAttachedFile() {
        return attachedFile;
    }

    /**
     * SHA-256 of the whole file, in hex.
     */
    public String getChecksum() {
        return checksum;
    }

    public long getSize() {
        return size;
    }

    public long getCreatedMs() {
        return createdMs;
    }

    public AttachmentChunk getChunk(String chunkId) {
        return chunks.get(chunkId);
    }

    /**
     * The chunks in file order.
     */
    public List<AttachmentChunk> getChunks() {
        return Collections.unmodifiableList(new ArrayList<>(chunks.values()));
    }

    /**
     * Checks whether every chunk has arrived; true (once) when the file is ready to be joined.
     */
    public synchronized boolean update() {
        if (completed) {
            return false;
        }
        for (AttachmentChunk chunk : chunks.values()) {
            if (!chunk.isComplete()) {
                return false;
            }
        }
        completed = true;
        return true;
    }
}
