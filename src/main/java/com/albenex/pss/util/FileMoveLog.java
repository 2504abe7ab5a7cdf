package com.albenex.pss.util;

/**
 * The log of background file moves between file spaces: messages go to the calling class's log
 * with a "file-move" prefix, so that the moves can be followed on their own.
 */
public class FileMoveLog {

    private final Log log;

    private FileMoveLog(Log log) {
        this.log = log;
    }

    public static FileMoveLog makeLog() {
        return new FileMoveLog(Log.makeLog(Log.makeClassLogger(), "file-move"));
    }

    public void info(String msg, Object... params) {
        log.info(msg, params);
    }

    public void error(String msg, Object... params) {
        log.error(msg, params);
    }

    public void error(Throwable thrown, String msg, Object... params) {
        log.error(thrown, msg, params);
    }
}
