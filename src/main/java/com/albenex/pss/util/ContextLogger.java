package com.albenex.pss.util;

/**
 * A log whose messages all carry a context (such as the platform request being handled).
 */
public class ContextLogger {

    private final Log log;

    /** A log for the calling class, with the context put before every message. */
    public ContextLogger(String context) {
        this.log = Log.makeLog(Log.makeClassLogger(), context);
    }

    public void info(String msg, Object... params) {
        log.info(msg, params);
    }
}
