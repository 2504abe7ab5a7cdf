package com.albenex.pss.importer.chunked;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One chunk of a file in a chunked upload: its id (also its file name in the chunk directory),
 * declared size, MD5 once received, and status. The lock keeps two uploads of the same chunk
 * apart.
 */
public class FileChunk {

    private final String chunkId;
    private final long size;
    private final ReentrantLock lock = new ReentrantLock();
    private volatile UploadStatus status = UploadStatus.Queued;
    private volatile String md5;

    public FileChunk(String chunkId, long size) {
        this.chunkId = chunkId;
        this.size = size;
    }

    public String getChunkId() {
        return chunkId;
    }

    public long getSize() {
        return size;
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

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
