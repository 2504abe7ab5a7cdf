package com.albenex.pss.util;

/**
 * Measures elapsed time that may be split over several runs: {@link #resume()} starts a run,
 * {@link #stop()} ends it, and the total covers all runs including the current one.
 */
public class StopWatch {

    private long accumulatedNs;
    private long startNs;
    private boolean running;

    /** A stopped watch showing no time. */
    public StopWatch() {
    }

    private StopWatch(long accumulatedNs) {
        this.accumulatedNs = accumulatedNs;
    }

    public static StopWatch createStarted() {
        StopWatch sw = new StopWatch();
        sw.resume();
        return sw;
    }

    /** A stopped watch showing the total time of both. */
    public static StopWatch add(StopWatch a, StopWatch b) {
        return new StopWatch((a == null ? 0 : a.getNs()) + (b == null ? 0 : b.getNs()));
    }

    /** Starts a run; does nothing if already running. */
    public synchronized void resume() {
        if (!running) {
            startNs = System.nanoTime();
            running = true;
        }
    }

    /** Ends the current run; does nothing if not running. */
    public synchronized void stop() {
        if (running) {
            accumulatedNs += System.nanoTime() - startNs;
            running = false;
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /** Total time in nanoseconds. */
    public synchronized long getNs() {
        return accumulatedNs + (running ? System.nanoTime() - startNs : 0);
    }

    /** Total time in milliseconds. */
    public long getMs() {
        return getNs() / 1_000_000L;
    }

    /** The total time in seconds with millisecond precision, as "12.345s". */
    @Override
    public String toString() {
        long ms = getMs();
        return String.format("%d.%03ds", ms / 1000, ms % 1000);
    }
}
