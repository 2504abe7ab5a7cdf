package com.albenex.pss.manager.webserver.rtsp.datasource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What travels with one audio or video frame through the streaming pipeline: whether it is a key
 * frame, its timestamp (in the stream's clock), and a reference count on the frame's data. The
 * data is released (through the given action) when the last holder calls {@link #release()}.
 */
public class RtspFrameMeta {

    public final boolean iframe;
    public final long timestamp;

    private final Runnable releaser;
    private final AtomicInteger references = new AtomicInteger(1);
    private int displaySeq;

    /**
     * @param releaser run when the last reference is released; may be null
     */
    public RtspFrameMeta(boolean iframe, long timestamp, Runnable releaser) {
        this.iframe = iframe;
        this.timestamp = timestamp;
        this.releaser = releaser;
    }

    /** Takes one more reference on the frame's data. */
    public void addRef() {
        references.incrementAndGet();
    }

    /** Gives up one reference; the last one releases the frame's data. */
    public void release() {
        if (references.decrementAndGet() == 0 && releaser != null) {
            releaser.run();
        }
    }

    /** Numbers the frame in display order, where the receiver counts frames. */
    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }
}
