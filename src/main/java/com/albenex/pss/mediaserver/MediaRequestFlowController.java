package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Paces the reading of a media request's frames: each track may have {@link #FRAMES_AHEAD}
 * frames read and not yet written; a frame written gives its read back. When the request is
 * throttled (played in real time), frames after the throttle time are only given back once the
 * wall clock has caught up: the allowed media time starts at the throttle time and advances at
 * the advance rate (media seconds per second, 1 when not given) from {@link #start()}.
 */
public class MediaRequestFlowController {

    static final int FRAMES_AHEAD = 30;
    private static final long RECHECK_MILLIS = 50;

    private final ScheduledExecutorService executor;
    private final Double throttleTime;
    private final double advanceRate;
    private final ReadFrameFlowControl audio = new ReadFrameFlowControl(FRAMES_AHEAD);
    private final ReadFrameFlowControl video = new ReadFrameFlowControl(FRAMES_AHEAD);
    private long startMillis;
    private int pendingAudio;
    private int pendingVideo;
    private ScheduledFuture<?> recheck;
    private boolean disposed;

    /**
     * @param throttleTime - media time up to which reading is not throttled, null for no throttle
     * @param advanceRate - media seconds allowed per wall clock second after it (null: 1)
     */
    public MediaRequestFlowController(ScheduledExecutorService executor, Double throttleTime, Double advanceRate) {
        this.executor = executor;
        this.throttleTime = throttleTime;
        this.advanceRate = advanceRate == null || advanceRate <= 0 ? 1.0 : advanceRate;
    }

    public ReadFrameFlowControl getFlowControl(boolean isAudio) {
        return isAudio ? audio : video;
    }

    public synchronized void start() {
        if (startMillis == 0) {
            startMillis = System.currentTimeMillis();
        }
    }

    private synchronized double allowedMediaTime() {
        if (throttleTime == null) {
            return Double.MAX_VALUE;
        }
        long elapsed = startMillis == 0 ? 0 : System.currentTimeMillis() - startMillis;
        return throttleTime + elapsed / 1000.0 * advanceRate;
    }

    /**
     * Frames of a track were written; their reads are given back (now, or once the throttle allows).
     */
    public void inputFramesCommitted(double frameDisplayTime, boolean isAudio, int count) {
        if (frameDisplayTime <= allowedMediaTime()) {
            getFlowControl(isAudio).allowReads(count);
            return;
        }
        synchronized (this) {
            if (disposed) {
                return;
            }
            if (isAudio) {
                pendingAudio += count;
            } else {
                pendingVideo += count;
            }
            scheduleRecheck(frameDisplayTime);
        }
    }

    private void scheduleRecheck(double frameDisplayTime) {
        if (recheck != null && !recheck.isDone()) {
            return;
        }
        recheck = executor.schedule(() -> release(frameDisplayTime), RECHECK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void release(double frameDisplayTime) {
        int a;
        int v;
        synchronized (this) {
            if (disposed) {
                return;
            }
            if (frameDisplayTime > allowedMediaTime()) {
                recheck = null;
                scheduleRecheck(frameDisplayTime);
                return;
            }
            a = pendingAudio;
            v = pendingVideo;
            pendingAudio = 0;
            pendingVideo = 0;
            recheck = null;
        }
        if (a > 0) {
            audio.allowReads(a);
        }
        if (v > 0) {
            video.allowReads(v);
        }
    }

    public synchronized void dispose() {
        disposed = true;
        if (recheck != null) {
            recheck.cancel(false);
            recheck = null;
        }
    }
}
