package com.albenex.pss.mediaserver.video;

/**
 * Credit-based flow control between a frame reader and its consumer. The consumer grants reads
 * (allowReads); the reader takes one credit per frame it sends (tryConsumeRead) and, when it has
 * none, asks to be called back once more are granted (whenReadsAllowed). Credits may go negative
 * when the consumer takes some for frames it injects itself (stealReads).
 */
public class ReadFrameFlowControl {

    private final boolean unthrottled;
    private long credits;
    private Runnable waiter;

    public ReadFrameFlowControl(int initialReads) {
        this(initialReads, false);
    }

    private ReadFrameFlowControl(int initialReads, boolean unthrottled) {
        this.credits = initialReads;
        this.unthrottled = unthrottled;
    }

    /**
     * Flow control that always allows reading.
     */
    public static ReadFrameFlowControl unthrottled() {
        return new ReadFrameFlowControl(0, true);
    }

    public void allowReads(int n) {
        Runnable toRun = null;
        synchronized (this) {
            credits += n;
            if (credits > 0 && waiter != null) {
                toRun = waiter;
                waiter = null;
            }
        }
        if (toRun != null) {
            toRun.run();
        }
    }

    public synchronized void stealReads(int n) {
        if (!unthrottled) {
            credits -= n;
        }
    }

    /**
     * Takes one credit; false when there is none.
     */
    public synchronized boolean tryConsumeRead() {
        if (unthrottled) {
            return true;
        }
        if (credits > 0) {
            credits--;
            return true;
        }
        return false;
    }

    public synchronized boolean canRead() {
        return unthrottled || credits > 0;
    }

    /**
     * Runs r once reads are allowed: at once if they already are, else on the next allowReads
     * that brings the credits above zero. A later call replaces an earlier waiting one.
     */
    public void whenReadsAllowed(Runnable r) {
        boolean runNow;
        synchronized (this) {
            runNow = unthrottled || credits > 0;
            if (!runNow) {
                waiter = r;
            }
        }
        if (runNow) {
            r.run();
        }
    }

    @Override
    public synchronized String toString() {
        return unthrottled ? "unthrottled" : "credits=" + credits + (waiter != null ? " waiting" : "");
    }
}
