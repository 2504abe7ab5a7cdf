/*
 * Log routes all of the tool's logging through one root logger whose handlers are set up here, and
 * the per-class loggers from makeLog sit below it by name. The static block attaches the console
 * handler when the class loads. initialiseLogging can later add or replace the file handler. Each
 * call goes through log(), which formats the text once and passes a named LogRecord to the shared
 * handlers. LineFormatter then renders it as one line, plus the stack trace when there is one.
 */
package com.albenex.pss.user.importer.tool.util.log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The user import tool's logger: one per class, writing "time level class: message" lines to the
 * console and, once {@link #initialiseLogging} has been given a folder, to a log file there. A
 * message with arguments is a String.format pattern; one without is written as it is.
 */
public class Log {

    /**
     * Loggers from makeLog are named under this prefix, so their records reach the handlers of
     * ROOT through normal parent propagation.
     */
    private static final String ROOT_LOGGER_NAME = "com.albenex.pss.user.importer.tool";
    private static final String LOG_FILE_NAME = "user-import-tool.log";
    private static final Logger ROOT = Logger.getLogger(ROOT_LOGGER_NAME);

    static {
        // Without this, records would also go on to the JVM's global root logger and its default
        // console handler, printing each line a second time in another format.
        ROOT.setUseParentHandlers(false);
        // ALL on the root lets FINE (trace) records through, and child loggers with no level of
        // their own inherit it; the handlers then filter: the console keeps INFO and up, the file
        // takes everything.
        ROOT.setLevel(Level.ALL);
        Handler console = new ConsoleHandler();
        console.setLevel(Level.INFO);
        console.setFormatter(new LineFormatter());
        ROOT.addHandler(console);
    }

    /**
     * Where the log file goes.
     */
    public static class LoggingSetting {
        public File logDir;
    }

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * A logger named after the calling class.
     */
    public static Log makeLog() {
        // Frame 0 is makeLog itself and frame 1 its caller, so a static field LOG = Log.makeLog()
        // in ConnectionManager gets ConnectionManager's full name.
        String className = new Throwable().getStackTrace()[1].getClassName();
        // A class outside the prefix, such as com.albenex.pss.util.Foo, becomes
        // com.albenex.pss.user.importer.tool.com.albenex.pss.util.Foo, so it still sits under
        // ROOT.
        String name = className.startsWith(ROOT_LOGGER_NAME) ? className : ROOT_LOGGER_NAME + "." + className;
        return new Log(Logger.getLogger(name));
    }

    /**
     * Adds a log file (all levels, trace included) in the setting's folder, creating the folder.
     */
    public static synchronized void initialiseLogging(LoggingSetting setting) {
        // No setting or no folder leaves console-only logging and reports nothing.
        if (setting == null || setting.logDir == null) {
            return;
        }
        try {
            // If the folder is missing and cannot be created, a console warning is given and
            // logging stays console-only.
            if (!setting.logDir.isDirectory() && !setting.logDir.mkdirs()) {
                ROOT.warning("Cannot create log folder " + setting.logDir);
                return;
            }
            // Removing and closing earlier file handlers first means that a second call with
            // another folder moves the log instead of writing to both, and the old file is
            // released.
            for (Handler handler : ROOT.getHandlers()) {
                if (handler instanceof FileHandler) {
                    ROOT.removeHandler(handler);
                    handler.close();
                }
            }
            // Append mode keeps the lines of earlier runs in the same file.
            FileHandler file = new FileHandler(new File(setting.logDir, LOG_FILE_NAME).getPath(), true);
            file.setLevel(Level.ALL);
            file.setFormatter(new LineFormatter());
            ROOT.addHandler(file);
        } catch (IOException e) {
            ROOT.warning("Cannot open a log file in " + setting.logDir + ": " + e.getMessage());
        }
    }

    public void trace(String msg, Object... params) {
        log(Level.FINE, null, msg, params);
    }

    public void trace(Throwable thrown, String msg, Object... params) {
        log(Level.FINE, thrown, msg, params);
    }

    public void info(String msg, Object... params) {
        log(Level.INFO, null, msg, params);
    }

    public void warn(String msg, Object... params) {
        log(Level.WARNING, null, msg, params);
    }

    public void error(String msg, Object... params) {
        log(Level.SEVERE, null, msg, params);
    }

    private void log(Level level, Throwable thrown, String msg, Object... params) {
        if (!logger.isLoggable(level)) {
            return;
        }
        // Formatting only when there are arguments keeps a literal '%' in a plain message; for
        // example info("Loaded %d users", 12) gives "Loaded 12 users".
        String text = params == null || params.length == 0 || msg == null ? msg : String.format(msg, params);
        LogRecord record = new LogRecord(level, text);
        // A bare LogRecord carries no logger name, and LineFormatter cuts the class name out of
        // it.
        record.setLoggerName(logger.getName());
        record.setThrown(thrown);
        logger.log(record);
    }

    private static class LineFormatter extends Formatter {
        /**
         * SimpleDateFormat is not thread-safe, which is why format() is synchronized on the
         * formatter.
         */
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        @Override
        public synchronized String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();
            String name = record.getLoggerName();
            // The message is appended as already formatted by log(); the name part is the last
            // dotted segment, e.g. "ConnectionManager".
            sb.append(dateFormat.format(new Date(record.getMillis()))).append(' ')
                    .append(levelName(record.getLevel())).append(' ')
                    .append(name.substring(name.lastIndexOf('.') + 1)).append(": ")
                    .append(record.getMessage()).append(System.lineSeparator());
            if (record.getThrown() != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                record.getThrown().printStackTrace(new java.io.PrintWriter(sw));
                sb.append(sw);
            }
            return sb.toString();
        }

        /**
         * Names are padded to five characters so the columns line up; any other level, FINE
         * included, shows as TRACE.
         */
        private static String levelName(Level level) {
            if (level == Level.SEVERE) return "ERROR";
            if (level == Level.WARNING) return "WARN ";
            if (level == Level.INFO) return "INFO ";
            return "TRACE";
        }
    }
}
