package com.albenex.pss.manager.logic.evidencecom.chunker;

import com.albenex.pss.manager.logic.evidencecom.EvidenceComSession;

/**
 * One block of an upload job waiting in the upload queue: its index, its bytes and its job. Lower
 * indexes of older jobs go first. When its upload ends it tells the job and gives back its buffer
 * permit.
 */
public class Chunk implements Comparable<Chunk> {
    private final int index;
    private final byte[] data;
    private final UploadJob job;
    private final Runnable onRelease;
    private final long created = System.nanoTime();

    public Chunk(int index, byte[] data, UploadJob job, Runnable onRelease) {
        this.index = index;
        this.data = data;
        this.job = job;
        this.onRelease = onRelease;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getData() {
        return data;
    }

    public EvidenceComSession getSession() {
        return job.getSession();
    }

    public String getEvidenceId() {
        return job.getEvidenceId();
    }

    public String getFileId() {
        return job.getFileId();
    }

    /** Called as the upload of this chunk begins. */
    public void start() {
        job.chunkStarted();
    }

    /** Called once when the upload of this chunk has ended, well or not. */
    public void finish(boolean withError) throws InterruptedException {
        try {
            job.chunkFinished(index, withError);
        } finally {
            onRelease.run();
        }
    }

    @Override
    public int compareTo(Chunk other) {
        int c = Integer.compare(index, other.index);
        return c != 0 ? c : Long.compare(created, other.created);
    }

    @Override
    public String toString() {
        return "Chunk{index=" + index + ", length=" + data.length + ", job=" + job + "}";
    }
}
