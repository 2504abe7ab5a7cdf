/*
 * Watches a device session for missing heartbeats using a shared Timer. start arms a one-shot
 * timeout task. Each heartbeat cancels and re-arms that task and compares its timestamp with the
 * previous heartbeat's; if the task fires, the session is told once, and stop disarms it. The task
 * field is guarded by the monitor's lock, and the session callbacks run after the lock is
 * released.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.Heartbeat;
import com.albenex.pss.manager.logic.device.pss2.DeviceSession;

import java.util.Timer;
import java.util.TimerTask;

public class HeartbeatMonitor {

    private DeviceSession session;
    private Timer timer;
    private long timeoutMs;
    private TimerTask timeoutTask;
    /**
     * The previous heartbeat, kept so that each new heartbeat's timestamp can be compared with it.
     */
    private Heartbeat lastHeartbeat;

    public HeartbeatMonitor(DeviceSession session, Timer timer, long timeoutMs) {
        this.session = session;
        this.timer = timer;
        this.timeoutMs = timeoutMs;
    }

    public long getTimeoutMs() {
        return timeoutMs;
    }

    public synchronized void start() {
        // Any armed task is cancelled first, so calling start twice leaves only one task armed.
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
        }
        scheduleTimeout();
    }

    /**
     * Callers hold the lock; the new task replaces the field that timeout compares against.
     */
    private void scheduleTimeout() {
        this.timeoutTask = new TimerTask() {
            @Override
            public void run() {
                timeout(this);
            }
        };
        timer.schedule(this.timeoutTask, timeoutMs);
    }

    public void heartbeat(Heartbeat newHeartbeat) {
        long diff = 0;

        synchronized (this) {
            // Heartbeats before start, after stop or after a timeout are ignored and do not re-arm
            // the timer.
            if (timeoutTask == null) {
                return;
            }
            timeoutTask.cancel();
            scheduleTimeout();

            if (lastHeartbeat != null) {
                diff = newHeartbeat.getMsTimestamp() - lastHeartbeat.getMsTimestamp();
            }
            lastHeartbeat = newHeartbeat;
        }
        // The first heartbeat leaves diff at 0. With timeoutMs 15000, timestamps 1000 then 20000
        // give 19000, which is reported; a timestamp that goes backwards gives a negative diff,
        // which is reported too.
        if (diff < 0 || diff > timeoutMs) {
            session.heartbeatTimediff(diff);
        }
    }

    private void timeout(TimerTask task) {
        synchronized (this) {
            // A stop, timeout or newer heartbeat may already have cleared or replaced the task;
            // returning then keeps heartbeatTimeout from firing after stop or a fresh heartbeat.
            if (this.timeoutTask != task) {
                return;
            }
            this.timeoutTask = null;
        }
        this.session.heartbeatTimeout();
    }

    public synchronized void stop() {
        if (this.timeoutTask != null) {
            this.timeoutTask.cancel();
            this.timeoutTask = null;
        }
    }
}
