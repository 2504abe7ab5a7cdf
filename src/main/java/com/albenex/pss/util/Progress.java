package com.albenex.pss.util;

/**
 * Counts work done against a total, such as bytes copied of a file. A progress may have a parent
 * (the total of a batch): its total is added to the parent's and the work done is passed up. A
 * monitor hears of every change.
 */
public class Progress {

    /** Hears of changes in a progress. */
    public interface Monitor {
        void progress(Progress progress);
    }

    private final Progress parent;
    private final Monitor monitor;
    private long total;
    private long done;

    /** A progress with no total yet, usually the parent of others. */
    public Progress() {
        this(0, null, null);
    }

    public Progress(long total, Progress parent, Monitor monitor) {
        this.total = total;
        this.parent = parent;
        this.monitor = monitor;
        if (parent != null) {
            parent.addTotal(total);
        }
    }

    private void addTotal(long n) {
        synchronized (this) {
            total += n;
        }
        if (parent != null) {
            parent.addTotal(n);
        }
    }

    public synchronized long getTotal() {
        return total;
    }

    public synchronized long getDone() {
        return done;
    }

    /** Percentage done, 0 to 100; 0 while the total is unknown. */
    public synchronized int getPercentDone() {
        if (total <= 0) {
            return 0;
        }
        return (int) Math.min(100, done * 100 / total);
    }

    /** Adds n to the work done, here and in the parent. */
    public void incrementDone(long n) {
        synchronized (this) {
            done += n;
        }
        if (parent != null) {
            parent.incrementDone(n);
        }
        if (monitor != null) {
            monitor.progress(this);
        }
    }

    /** Sets the work done back to nothing, taking it off the parent too. */
    public void resetDone() {
        long d;
        synchronized (this) {
            d = done;
        }
        incrementDone(-d);
    }
}
