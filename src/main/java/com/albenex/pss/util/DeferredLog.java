package com.albenex.pss.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * A log for classes that may log before logging is set up (such as the settings and OS helpers
 * used to find the log folder): until {@link #initialiseAllAndFlush()} is called, messages are
 * kept; then they are written to the class's {@link Log} in order, and later messages go there
 * directly.
 */
public class DeferredLog {

    private record Message(Level level, Throwable thrown, String text) {
    }

    private static final List<DeferredLog> ALL = new ArrayList<>();
    private static boolean flushed;

    private final String className;
    private final List<Message> pending = new ArrayList<>();
    private Log log;

    private DeferredLog(String className) {
        this.className = className;
    }

    /** A deferred log for the calling class. */
    public static DeferredLog makeLog() {
        String className = new Exception().getStackTrace()[1].getClassName();
        DeferredLog log = new DeferredLog(className);
        synchronized (DeferredLog.class) {
            if (flushed) {
                log.log = Log.makeLogForClassName(className);
            } else {
                ALL.add(log);
            }
        }
        return log;
    }

    /** Logging is set up: writes out every kept message and sends later ones straight to the log. */
    public static void initialiseAllAndFlush() {
        List<DeferredLog> logs;
        synchronized (DeferredLog.class) {
            if (flushed) {
                return;
            }
            flushed = true;
            logs = new ArrayList<>(ALL);
            ALL.clear();
        }
        for (DeferredLog d : logs) {
            d.flush();
        }
    }

    private void flush() {
        List<Message> messages;
        synchronized (this) {
            log = Log.makeLogForClassName(className);
            messages = new ArrayList<>(pending);
            pending.clear();
        }
        for (Message m : messages) {
            write(log, m);
        }
    }

    private static void write(Log log, Message m) {
        if (m.level() == Level.SEVERE) {
            log.error(m.thrown(), "%s", m.text());
        } else {
            log.log(m.level(), "%s", m.text());
        }
    }

    private void add(Level level, Throwable thrown, String msg, Object... params) {
        String text = params.length == 0 ? msg : String.format(msg, params);
        Log target;
        synchronized (this) {
            target = log;
            if (target == null) {
                pending.add(new Message(level, thrown, text));
                return;
            }
        }
        write(target, new Message(level, thrown, text));
    }

    public void info(String msg, Object... params) {
        add(Level.INFO, null, msg, params);
    }

    public void warn(String msg, Object... params) {
        add(Level.WARNING, null, msg, params);
    }

    public void error(String msg, Object... params) {
        add(Level.SEVERE, null, msg, params);
    }

    public void error(Throwable thrown, String msg, Object... params) {
        add(Level.SEVERE, thrown, msg, params);
    }
}
