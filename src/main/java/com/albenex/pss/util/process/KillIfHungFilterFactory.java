/*
 * Kills a process that stays silent too long. Filters from createFilter stamp the time of every
 * write, and processStarted records the process and starts one watchdog check. Each check kills
 * the process or reschedules itself for when the timeout would next run out, and stops once the
 * process has ended. The stamp is shared by all filters, so output on either stream counts as
 * activity.
 */
package com.albenex.pss.util.process;

import com.albenex.pss.util.Log;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Watches a process's output and kills the process when nothing has been written on any of the
 * streams it filters for longer than the hang timeout. One factory may be used for both streams
 * of a process.
 */
public class KillIfHungFilterFactory implements ProcessUtils.FilterFactory {

    private static final Log LOG = Log.makeLog();

    /**
     * One daemon thread serves every factory, so watchdogs add no threads and never keep the JVM
     * running.
     */
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "kill-if-hung");
        t.setDaemon(true);
        return t;
    });

    private final long hangTimeoutMs;
    private volatile long lastOutputMs = System.currentTimeMillis();
    private volatile Process process;
    private boolean watching;

    /** @param hangTimeoutSecs the longest time without output, in seconds */
    public KillIfHungFilterFactory(long hangTimeoutSecs) {
        this.hangTimeoutMs = hangTimeoutSecs * 1000L;
    }

    @Override
    public synchronized void processStarted(Process process) {
        this.process = process;
        lastOutputMs = System.currentTimeMillis();
        // watching keeps a second processStarted call from starting a second chain of checks; a
        // timeout of 0 or less turns the watchdog off.
        if (!watching && hangTimeoutMs > 0) {
            watching = true;
            schedule(hangTimeoutMs);
        }
    }

    private void schedule(long delayMs) {
        WATCHDOG.schedule(this::check, delayMs, TimeUnit.MILLISECONDS);
    }

    private void check() {
        Process p = process;
        if (p == null || !p.isAlive()) {
            return;
        }
        long idle = System.currentTimeMillis() - lastOutputMs;
        if (idle >= hangTimeoutMs) {
            LOG.warn("Process %d has written nothing for %d ms: killing it", p.pid(), idle);
            p.destroyForcibly();
        } else {
            // Rechecks just when the timeout would run out since the last write, e.g. a 10 s
            // timeout after 3 s idle waits 7 s.
            schedule(hangTimeoutMs - idle);
        }
    }

    @Override
    public FilterOutputStream createFilter(OutputStream os) {
        return new FilterOutputStream(os) {
            @Override
            public void write(int b) throws IOException {
                lastOutputMs = System.currentTimeMillis();
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                lastOutputMs = System.currentTimeMillis();
                out.write(b, off, len);
            }
        };
    }
}
