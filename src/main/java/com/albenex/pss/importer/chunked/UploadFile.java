package com.albenex.pss.importer.chunked;

import com.albenex.pss.importer.AssetImportChunkedResponseAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One file of a chunked upload: its client id, name, size, last-modified time and checksum, split
 * into chunks of at most the session's chunk size (ids "0", "1", ...). The file moves from Queued
 * through InProgress to Complete (or a failed status) as its chunks arrive and it is joined.
 */
public class UploadFile {

    private static final Log LOG = Log.makeLog();

    private final String fileId;
    private final String name;
    private final Checksum checksum;
    private final long size;
    private final Long lastModified;
    private final Map<String, FileChunk> chunks;
    private volatile UploadStatus status = UploadStatus.Queued;
    private boolean reconstituting;

    private UploadFile(String fileId, String name, Checksum checksum, long size, Long lastModified, Map<String, FileChunk> chunks) {
        this.fileId = fileId;
        this.name = name;
        this.checksum = checksum;
        this.size = size;
        this.lastModified = lastModified;
        this.chunks = chunks;
    }

    /**
     * Describes a file and splits it into chunks; an empty file has one empty chunk.
     */
    public static UploadFile createFile(String fileId, String name, Checksum checksum, long size, Long lastModified, long maxChunkSize) {
        if (fileId == null || fileId.isEmpty() || name == null || size < 0 || maxChunkSize <= 0) {
            throw new IllegalArgumentException("Invalid chunked file " + fileId + " '" + name + "' of " + size + " bytes");
        }
        Map<String, FileChunk> chunks = new LinkedHashMap<>();
        long offset = 0;
        int index = 0;
        do {
            long chunkSize = Math.min(maxChunkSize, size - offset);
            String chunkId = String.valueOf(index++);
            chunks.put(chunkId, new FileChunk(chunkId, chunkSize));
            offset += chunkSize;
        } while (offset < size);
        return new UploadFile(fileId, name, checksum, size, lastModified, chunks);
    }

    public String getFileId() {
        return fileId;
    }

    public String getName() {
        return name;
    }

    /**
     * The name the joined file gets in the session directory: the file id and the last element of
     * the client's name, with anything but letters, digits, '.', '-' and '_' replaced.
     */
    public String getMappedName() {
        String base = name.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        return fileId.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + base.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public Checksum getChecksum() {
        return checksum;
    }

    public long getSize() {
        return size;
    }

    public Long getLastModified() {
        return lastModified;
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

    public FileChunk getChunk(String chunkId) {
        return chunks.get(chunkId);
    }

    /**
     * The chunks in file order.
     */
    public List<FileChunk> getChunks() {
        return Collections.unmodifiableList(new ArrayList<>(chunks.values()));
    }

    public int getChunkCount() {
        return chunks.size();
    }

    /**
     * Checks whether every chunk has arrived; true (once) when the file is ready to be joined.
     */
    public synchronized boolean update(String importJobSignature) {
        if (reconstituting || status != UploadStatus.InProgress) {
            return false;
        }
        for (FileChunk chunk : chunks.values()) {
            if (!chunk.isComplete()) {
                return false;
            }
        }
        reconstituting = true;
        LOG.info("All %d chunks of %s received for import %s", chunks.size(), name, importJobSignature);
        return true;
    }

    public AssetImportChunkedResponseAdto.FileInfoAdto toResponseFileInfoAdto() {
        AssetImportChunkedResponseAdto.FileInfoAdto info = new AssetImportChunkedResponseAdto.FileInfoAdto();
        info.id = fileId;
        info.name = name;
        info.status = status;
        for (FileChunk chunk : chunks.values()) {
            info.chunks.add(new AssetImportChunkedResponseAdto.ChunkInfoAdto(chunk.getChunkId(), chunk.getSize(), chunk.getStatus()));
        }
        return info;
    }
}
