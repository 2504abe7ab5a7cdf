/*
 * Keeps at most one active RecordSession, started by record and ended by stop under a mutex, and
 * informs the frame buffer manager of each start and stop. Stopped sessions wait in a FIFO queue
 * until they report completion, so waitForCompletion can block until the stopped sessions have
 * finished.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.recorder.prerecord.RecordingFrameBufferManager;

import java.util.ArrayDeque;
import java.util.Queue;

public class LocalVideoInputRecorder {
    private final Object mutex = new Object();
    private final LocalVideoInputRecorderServices services;
    private final Queue<RecordSession> stoppedSessions = new ArrayDeque<>();
    private final RecordingFrameBufferManager frameManager;

    private RecordSession session;

    public LocalVideoInputRecorder(LocalVideoInputRecorderServices services) {
        this.services = services;
        this.frameManager = new RecordingFrameBufferManager(services);
    }

    public void shutdown() {
        stop();
        frameManager.shutdown();
    }

    public boolean isRecording() {
        return session != null;
    }

    public void record() {
        synchronized (mutex) {
            if (this.session == null) {
                // The session reports failures through recordingFailed, which passes the reason on
                // to the services and then stops.
                this.session = new RecordSession(this::recordingFailed, services);
                frameManager.startRecording(session);
                // Finished sessions are dropped from the queue on each start, keeping the queue
                // short.
                reapCompletedSessions();
            }
        }
    }

    public void stop() {
        synchronized (mutex) {
            RecordSession stoppedSession = this.session;
            if (stoppedSession == null) {
                return;
            }
            // Cleared first, so isRecording turns false before the session is told to stop.
            this.session = null;

            stoppedSession.stop();
            frameManager.stopRecording();
            stoppedSessions.add(stoppedSession);
        }
    }

    private void recordingFailed(AbnormalRecordingStopReason reason) {
        session.services.recordingFailed(reason);
        stop();
    }

    public void waitForCompletion() throws InterruptedException {
        while (true) {
            RecordSession session;
            // The lock is held only to pick the oldest pending session; the wait happens outside
            // it, so record and stop are not blocked.
            synchronized (mutex) {
                reapCompletedSessions();
                session = stoppedSessions.peek();
                if (session == null) {
                    return;
                }
            }
            session.waitForCompletion();
        }
    }

    private void reapCompletedSessions() {
        RecordSession session;
        // Only finished sessions at the head are removed; the first unfinished one ends the loop,
        // keeping queue order.
        while ((session = stoppedSessions.peek()) != null && session.isCompleted()) {
            stoppedSessions.poll();
        }
    }

    public long getSpaceRequiredToStartRecording() {
        // bytes reserved per channel
        return services.getChannels().size() * 36008192L;
    }
}
