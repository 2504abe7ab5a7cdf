/*
 * Wraps java.util.logging: each instance holds a Logger and an optional prefix, formats
 * printf-style messages, and can collapse runs of identical messages. Static state covers one-time
 * setup of the LogManager, from either a logging.properties file in the working directory or a
 * config generated by LoggingSetting. It also holds the chosen log folder, a default
 * uncaught-exception handler, and a list of handlers told of each throwable passed to error.
 * Creating any Log runs setup with default settings if setup has not yet run.
 */
package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class Log {
    public final static Logger LOG_LOG = Logger.getLogger(Log.class.getName());

    /**
     * Trace maps to FINER, so a logger set to FINE still drops trace messages.
     */
    private final static Level TRACE = Level.FINER;

    /**
     * One-character level codes shared with the formatters; the info code is a single space.
     */
    public static final String TRACE_CODE = "t";
    public static final String INFO_CODE = " ";
    public static final String WARNING_CODE = "w";
    public static final String SEVERE_CODE = "X";
    /**
     * Set at the start of setup, even if setup then fails, so later Log constructions do not retry
     * it.
     */
    private static boolean initialised;
    private static File logFolder;
    /**
     * Guards one-time setup; the constructor's check and runWithLock take the same lock.
     */
    private static Object lock = new Object();
    private final Logger logger;
    private final String prefix;
    /**
     * Duplicate-suppression state, used only after suppressDups: lastLog is the last distinct
     * message and lastCount is how many identical ones followed it, both guarded by lastLock.
     */
    private boolean suppressDups;
    private Object lastLock = new Object();
    private String lastLog;
    private int lastCount;
    private static final ArrayList<LogExceptionHandler> exceptionHandlers = new ArrayList<>();

    public static Log makeLog() {
        // Offset 2 skips makeClassLogger(int) and this method, so the logger is named after the
        // class that called makeLog.
        return new Log(makeClassLogger(2));
    }

    public static Log makeLog(Logger logger, String prefix) {
        return new Log(logger, prefix);
    }

    public static Log makeLogForClassName(String className) {
        return new Log(Logger.getLogger(className));
    }

    public Log suppressDups() {
        suppressDups = true;
        return this;
    }

    /*
     * Utility method that gives the logger for the class from which it is invoked
     */
    public static Logger makeClassLogger() {
        return makeClassLogger(2);
    }

    /**
     * Frame 0 is this method and frame 1 its public wrapper, so frame 2 is the wrapper's caller;
     * reaching this through one more method would need offset 3.
     */
    private static Logger makeClassLogger(int stackOffset) {
        Exception ex = new Exception();
        StackTraceElement[] stack = ex.getStackTrace();
        // this call offset depends on the wrapping
        String classname = stack[stackOffset].getClassName(); // get calling classname
        return Logger.getLogger(classname);
    }

    public static void setLogLevel(String name, Level level) {
        Logger.getLogger(name).setLevel(level);
    }

    public boolean doTrace() {
        return logger.isLoggable(TRACE);
    }

    public boolean doInfo() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean doWarning() {
        return logger.isLoggable(Level.WARNING);
    }

    /**
     * Gives the level used for 'trace level' logging.
     *
     * @return The trace level.
     */
    public static Level traceLevel() {
        return TRACE;
    }

    public static boolean enableTrace(Class<?> clazz) {
        // Returns false when neither the class nor any superclass has a registered logger.
        return setLogLevel(TRACE, clazz);
    }

    public void trace(String msg, Object... params) {
        log(TRACE, msg, params);
    }

    public void info(String msg, Object... params) {
        log(Level.INFO, msg, params);
    }

    public void warn(String msg, Object... params) {
        log(Level.WARNING, msg, params);
    }

    public void error(String msg, Object... params) {
        error(null, msg, params);
    }

    public void error(Throwable thrown, String msg, Object... params) {
        log(Level.SEVERE, thrown, msg, params);
        // Handlers run only when a throwable is given, even if SEVERE is not loggable. They
        // iterate over a copy taken under the lock, so a handler may register or deregister
        // without changing the list in use.
        if (thrown != null) {
            ArrayList<LogExceptionHandler> handlers;
            synchronized (exceptionHandlers) {
                handlers = new ArrayList<>(exceptionHandlers);
            }
            handlers.forEach(eh -> eh.handle(thrown));
        }
    }

    public void tick(Level level) {
        // LogRecordMessage treats any one-character message, such as this one, as a tick.
        log(level, ".");
    }

    public void log(Level level, String msg, Object... params) {
        log(level, null, msg, params);
    }

    private void log(Level level, Throwable throwable, String msg, Object... params) {
        if (logger.isLoggable(level)) {

            // Formatting happens only when there are parameters, so a message with a literal % and
            // no parameters is logged unchanged; with prefix "cam", message "start %d" and
            // parameter 3, the text becomes "cam: start 3".
            msg = params.length == 0 ? msg : String.format(msg, params);
            if (prefix != null) {
                msg = prefix + ": " + msg;
            }

            if (!suppressDups) {
                if (throwable == null) {
                    logger.log(level, msg);
                } else {
                    logger.log(level, msg, throwable);
                }

            } else {
                // With repeats A, A, A, A then B: the first A is logged, the next three only raise
                // lastCount to 3, and B first logs "A (repeated 3 times)" and then B. One or two
                // repeats are dropped without a summary, and a null message never counts as a
                // repeat.
                synchronized (lastLock) {
                    if (msg == null || !msg.equals(lastLog)) {
                        if (lastCount > 2) {
                            lastLog = lastLog + String.format(" (repeated %d times)", lastCount);
                            if (throwable == null) {
                                logger.log(level, lastLog);
                            } else {
                                logger.log(level, lastLog, throwable);
                            }
                        }

                        lastLog = msg;
                        lastCount = 0;
                    } else {
                        lastCount++;
                        return;
                    }
                }

                if (throwable == null) {
                    logger.log(level, msg);
                } else {
                    logger.log(level, msg, throwable);
                }
            }
        }
    }

    public static String getLevelShortCode(Level level) {
        // Compares by identity against the standard constants, so FINER yields "t" and any other
        // level, such as FINE, yields its name.
        if (level == TRACE) {
            return TRACE_CODE;
        }
        if (level == Level.INFO) {
            return INFO_CODE;
        }
        if (level == Level.WARNING) {
            return WARNING_CODE;
        }
        if (level == Level.SEVERE) {
            return SEVERE_CODE;
        }
        return level.getName();
    }

    /**
     * Walks up the superclass chain using only loggers already registered with the LogManager,
     * printing each miss to stderr; returns null if the chain runs out.
     */
    private static Logger findLogger(Class<?> loggedClazz) {
        Logger logger = null;

        Class<?> clazz = loggedClazz;
        while (logger == null && clazz != null) {
            logger = LogManager.getLogManager().getLogger(clazz.getName());
            if (logger == null) {
                System.err.println("No logger found for class '" + clazz.getName() + "'");
                clazz = clazz.getSuperclass();
            }
        }
        if (logger == null) {
            LOG_LOG.log(Level.WARNING, "Cannot find logger for class '" + loggedClazz + "' (or superclasses)");
        }
        return logger;
    }

    private static boolean setLogLevel(Level level, Class<?> clazz) {
        /*
         * This forces the class to be loaded so that its logger gets registered before it is looked up
         */
        try {
            Class.forName(clazz.getName());
        } catch (ClassNotFoundException e) {
            // swallow
        }

        Logger logger = findLogger(clazz);
        if (logger != null) {
            logger.setLevel(level);
            String levelName = (level == TRACE ? "TRACE" : level.getName());
            LOG_LOG.log(Level.INFO, String.format("%s level logging enabled for %s", levelName, clazz.getName()));
            return true;
        }
        return false;
    }

    public static File getLogFolder() {
        return logFolder;
    }

    public static final void report(String msg, Object... args) {
        // Writes straight to stdout, bypassing the loggers; msg is a printf format, so a literal %
        // in it must be doubled.
        if (!msg.endsWith("\n")) {
            msg += "\n";
        }
        System.out.printf(msg, args);
        System.out.flush();
    }

    /**
     * Returns dir only if it exists or can be made, and a temp file can be created and deleted in
     * it; any throwable counts as failure, which logs a warning and returns null.
     */
    private static File initialiseLogFolder(File dir) {
        if (dir != null) {
            boolean folderOk = false;
            try {
                folderOk = dir.exists() || dir.mkdirs();
                // Check that a file can be created and deleted in the folder
                if (folderOk) {
                    File tmpFile = File.createTempFile("log", "test", dir);
                    folderOk = tmpFile.exists() && IoUtil.deleteFile(tmpFile);
                }
            } catch (Throwable er) {
            }
            if (!folderOk) {
                LOG_LOG.warning("Can't create/delete tmp file in writeToFileFolder: " + dir.getAbsolutePath());
                dir = null;
            }
        }
        return dir;
    }

    public static void initialiseLogging(LoggingSetting loggingSettings) {
        synchronized (lock) {
            initialised = true;
            final File propFile = new File("logging.properties");
            final boolean useFile = propFile.exists();
            LOG_LOG.info(propFile.getAbsolutePath() + (useFile ? " exists!" : " doesn't exist."));
            try {
                // A folder is set here only when the settings supply one; otherwise
                // generateLogConfig may take one from a system property.
                if (loggingSettings.getLogDir() != null) {
                    logFolder = initialiseLogFolder(loggingSettings.getLogDir());
                }
                readConfiguration(loggingSettings, propFile, useFile);
                checkFormatterClassesCanBeInstantiated();
                LOG_LOG.info(String.format("Log system initialised from %s", (useFile ? propFile.getAbsolutePath() : "default configuration")));
            } catch (Exception iox) {
                System.err.printf("Error initialising Log system from %s: %s", (useFile ? propFile.getAbsolutePath() : "default configuration"), iox);
                iox.printStackTrace();
            }

            // Routes uncaught exceptions through error, so registered exception handlers also see
            // them, and prints the stack trace instead if logging itself throws. The Log created
            // here finds initialised already set, so it does not restart setup.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                try {
                    final Log uncaughtLog = makeLogForClassName("uncaught-exception");
                    uncaughtLog.error(e, "uncaught exception %s", t.getName());
                } catch (Throwable tt) {
                    e.printStackTrace();
                }
            });
        }
    }

    private static void readConfiguration(LoggingSetting loggingSettings, File propFile, boolean useFile) throws IOException {
        // LogManager.readConfiguration resets the existing logger configuration and handlers
        // before applying the new properties.
        if (useFile) {
            try (InputStream is = new FileInputStream(propFile)) {
                LogManager.getLogManager().readConfiguration(is);
            }
        } else {
            final String propStr = generateLogConfig(loggingSettings);
            try (InputStream is = new ByteArrayInputStream(propStr.getBytes())) {
                LogManager.getLogManager().readConfiguration(is);
            }
        }
    }

    private static String generateLogConfig(LoggingSetting loggingSettings) {
        // Only when no folder is set, the junit.logfolder system property supplies one, which is
        // created if absent; the folder, possibly still null, goes to generateConfigString.
        if (logFolder == null && System.getProperty("junit.logfolder") != null) {
            logFolder = new File(System.getProperty("junit.logfolder"));
            if (!logFolder.exists()) {
                logFolder.mkdirs();
            }
        }

        return loggingSettings.generateConfigString(logFolder);
    }

    /**
     * This checks the formatter classes exist to confirm their existence before we try instantiating them and using them in the loggers.
     */
    private static void checkFormatterClassesCanBeInstantiated() throws ClassNotFoundException {
        // A missing formatter class throws ClassNotFoundException, which initialiseLogging
        // reports; unset or empty properties are skipped.
        checkExists(LogManager.getLogManager().getProperty("java.util.logging.ConsoleHandler.formatter"));
        checkExists(LogManager.getLogManager().getProperty("java.util.logging.FileHandler.formatter"));
    }

    private static void checkExists(String formatterClassName) throws ClassNotFoundException {
        if (StringUtil.isNotEmpty(formatterClassName)) {
            Class.forName(formatterClassName);
        }
    }

    private Log(Logger logger) {
        this(logger, null);
    }

    private Log(Logger logger, String prefix) {
        this.logger = logger;
        this.prefix = prefix;
        // Ensure logging is initialised if no one has explicitly done this
        synchronized (lock) {
            if (!initialised) {
                initialiseLogging(new LoggingSetting());
            }
        }
    }

    public String getName() {
        return logger.getName();
    }

    public static void flush() {
        // Flushes the handlers attached to LOG_LOG itself; getHandlers does not return those of
        // parent loggers.
        for (Handler handler : LOG_LOG.getHandlers()) {
            handler.flush();
        }
    }

    public static void shutdown() {
        synchronized (Log.class) {
            LOG_LOG.info("Shutdown");
            flush();
        }
    }

    /**
     * Receives each throwable passed to error while the handler is registered.
     */
    public interface LogExceptionHandler {
        void handle(Throwable throwable);
    }

    /**
     * Runs the task while holding the setup lock, so it cannot overlap initialiseLogging or a
     * first Log's setup check.
     */
    public static void runWithLock(Runnable runnable) {
        synchronized (lock) {
            runnable.run();
        }
    }

    /**
     * The list allows duplicates, so a handler added twice is called twice per error;
     * deregistering removes one occurrence.
     */
    public static void registerExceptionHandler(LogExceptionHandler handler) {
        synchronized (exceptionHandlers) {
            exceptionHandlers.add(handler);
        }
    }

    public static void deregisterExceptionHandler(LogExceptionHandler handler) {
        synchronized (exceptionHandlers) {
            exceptionHandlers.remove(handler);
        }
    }

}
