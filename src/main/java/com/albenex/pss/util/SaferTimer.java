package com.albenex.pss.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer whose thread survives a failing task: a one-off task is run inside a wrapper that logs
 * anything it throws, where a plain Timer would stop for good. (The wrapper is what the timer
 * holds, so cancelling the given task after scheduling it does not stop the run.)
 */
public class SaferTimer extends Timer {

    private static final Log LOG = Log.makeLog();

    private final String name;

    public SaferTimer(String name, boolean isDaemon) {
        super(name, isDaemon);
        this.name = name;
    }

    private TimerTask safe(TimerTask task) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    LOG.error(t, "Task %s failed on timer %s", task, name);
                }
            }
        };
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        super.schedule(safe(task), delay);
    }

    @Override
    public void schedule(TimerTask task, Date time) {
        super.schedule(safe(task), time);
    }
}
