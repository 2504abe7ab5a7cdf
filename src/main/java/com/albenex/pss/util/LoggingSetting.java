/*
 * Holds the logging options for the process and turns them into java.util.logging configuration
 * text. Callers start from getDefault, which fills in fallback sizes and counts, and may then call
 * loadSettings, which replaces each value only when the file gives one inside the accepted range
 * and gathers every "logging.config." entry as an extra line. generateConfigString then writes a
 * handlers line and per-handler properties, picks one formatter from the JSON flag and a colour
 * system property, and puts the extra lines last.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.util.TypedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.stream.Collectors;

public class LoggingSetting {
    private static final String PROP_LOGGING_FILE_SIZE = "logging.file.size";
    private static final String PROP_LOGGING_FILE_COUNT = "logging.file.count";
    private static final String PROP_LOGGING_USE_JSON_OUTPUT = "logging.output.json";
    private static final String PROP_LOGGING_SD_CARD_CSV_FILE_SIZE = "logging.file.sdcard.csv.size";
    private static final String PROP_LOGGING_SD_CARD_CSV_FILE_COUNT = "logging.file.sdcard.csv.count";
    private static final String PROP_SYSTEM_TIMEZONE = "system.timezone";
    private static final boolean PROP_LOGGING_USE_JSON_OUTPUT_DEFAULT = false;
    private static final String PROP_LOGGING_CONFIG = "logging.config.";
    private static final String USE_COLOURS_IN_CONSOLE_CONFIG = PROP_LOGGING_CONFIG + "useColoursInConsole";

    private static final String JSON_LOG_FORMATTER_CLASS_NAME       = LogJsonMessageFormatter.class.getName();
    private static final String COLOURING_JSON_LOG_FORMATTER_CLASS_NAME = ColouringLogJsonMessageFormatter.class.getName();
    private static final String PLAIN_LOG_FORMATTER_CLASS_NAME      = LogBriefMessageFormatter.class.getName();
    private static final String COLOURING_PLAIN_LOG_FORMATTER_CLASS_NAME = ColouringLogBriefMessageFormatter.class.getName();
    /**
     * 10 * 1024 * 512 is 5,242,880, which lies inside the range isAcceptableSize accepts, so this
     * default is never rejected when the file leaves the key out.
     */
    static final long DEFAULT_SD_CARD_CSV_FILE_SIZE = 10 * 1024 * 512;
    static final int DEFAULT_SD_CARD_CSV_FILE_COUNT = 5;

    private long fileSize;
    private int fileCount;
    private File logDir;
    /**
     * Stays null until loadSettings runs, which is why generateConfigString checks it for null.
     */
    private List<String> extraConfig;
    private boolean useJsonLogging;
    private String systemTimeZone;
    private long sdCardCsvFileSize;
    private int sdCardCsvFileCount;

    /**
     * The time zone starts as null and extraConfig stays null, so a setting built here and never
     * loaded still produces a valid config string.
     */
    public static LoggingSetting getDefault(File logFolder) {
        LoggingSetting loggingSetting = new LoggingSetting();
        loggingSetting.fileCount = 20;
        loggingSetting.fileSize = 900000;
        loggingSetting.logDir = logFolder;
        loggingSetting.useJsonLogging = PROP_LOGGING_USE_JSON_OUTPUT_DEFAULT;
        loggingSetting.systemTimeZone = null;
        loggingSetting.sdCardCsvFileCount = DEFAULT_SD_CARD_CSV_FILE_COUNT;
        loggingSetting.sdCardCsvFileSize =DEFAULT_SD_CARD_CSV_FILE_SIZE;
        return loggingSetting;
    }

    /**
     * A file that cannot be opened throws IOException, and a non-numeric size or count throws
     * NumberFormatException from the parse calls. Either way the fields assigned before the
     * failure keep their new values.
     */
    public void loadSettings(File config) throws IOException {
        TypedProperties properties = loadPropsFromFile(config);

        systemTimeZone = properties.getProperty(PROP_SYSTEM_TIMEZONE, null);

        // A missing key gives "0", which fails the size check (it must be above 8192), so the
        // 900000 default stays. A value of "5000" is likewise ignored, not clamped.
        long fileSize = Long.parseLong(properties.getProperty(PROP_LOGGING_FILE_SIZE, "0", true));
        if (isAcceptableSize(fileSize)) {
            this.fileSize = fileSize;
        }
        int fileCount = Integer.parseInt(properties.getProperty(PROP_LOGGING_FILE_COUNT, "0", true));
        if (isAcceptableFileCount(fileCount)) {
            this.fileCount = fileCount;
        }
        // Only "true" or "false", in any case, changes the flag. A value such as "yes" leaves it
        // as it was, where Boolean.parseBoolean alone would turn it false.
        if (properties.containsKey(PROP_LOGGING_USE_JSON_OUTPUT) && isBooleanString(properties.getProperty(PROP_LOGGING_USE_JSON_OUTPUT))) {
            useJsonLogging = Boolean.parseBoolean(properties.getProperty(PROP_LOGGING_USE_JSON_OUTPUT));
        }

        // The default text is the current default constant, so a missing key passes the check and
        // sets the field back to that default.
        int sdCsvFileCount = Integer.parseInt(properties.getProperty(PROP_LOGGING_SD_CARD_CSV_FILE_COUNT,
                                                                    String.valueOf(DEFAULT_SD_CARD_CSV_FILE_COUNT), true));
        if (isAcceptableFileCount(sdCsvFileCount)) {
            sdCardCsvFileCount = sdCsvFileCount;
        }

        long sdCsvFileSize = Long.parseLong(properties.getProperty(PROP_LOGGING_SD_CARD_CSV_FILE_SIZE,
                                                                   String.valueOf(DEFAULT_SD_CARD_CSV_FILE_SIZE), true));
        if (isAcceptableSize(sdCsvFileSize)) {
            sdCardCsvFileSize = sdCsvFileSize;
        }

        // A new list is made on each call, so loading a second file replaces the extra lines and
        // does not add to them. The lines come out of a map, so their order need not match the
        // file.
        extraConfig = new ArrayList<>();        
        properties.entrySet().stream()
        .collect(Collectors.toMap(entry -> entry.getKey().toString(),
                                  entry -> entry.getValue() == null ? "" : entry.getValue().toString()))
        .forEach((key, value) -> setFor(key,value));
    }

    private boolean isBooleanString(String property) {
        return "true".equalsIgnoreCase(property)  || "false".equalsIgnoreCase(property);
    }

    private TypedProperties loadPropsFromFile(File config) throws IOException {
        TypedProperties properties = new TypedProperties();
        try (FileInputStream fis = new FileInputStream(config)) {
            properties.load(fis);
        }
        return properties;
    }

    /**
     * For example "logging.config.org.foo.level" with value "FINE" becomes "org.foo.level=FINE".
     * The useColoursInConsole key also passes through here as a plain extra line.
     */
    private void setFor(String key, String value) {
        if (key.startsWith(PROP_LOGGING_CONFIG)) {
            extraConfig.add(key.substring(PROP_LOGGING_CONFIG.length()) + "=" + value);
        }
    }

    /**
     * Uses the logFolder argument, not the logDir field. Handlers are listed in a fixed order:
     * file, then console, then the test handler.
     */
    public String generateConfigString(File logFolder) {
        ArrayList<String> handlers = new ArrayList<>();
        StringBuilder propStr = new StringBuilder();

        String formatterClassName = getFormatterClassName();

        if (logFolder != null) {
            System.err.format("Logging messages to folder: %s\n", logFolder.getAbsolutePath());
            // Backslashes become forward slashes so Windows paths work in the pattern. %u and %g
            // are FileHandler tokens for the unique number and the rotation generation.
            String path = logFolder.getAbsolutePath().replace('\\', '/') + "/pss_manager%u.%g.log";
            handlers.add("java.util.logging.FileHandler");

            propStr.append("\njava.util.logging.FileHandler.level=ALL")
            .append("\n\njava.util.logging.FileHandler.formatter=").append(formatterClassName)
            .append("\njava.util.logging.FileHandler.pattern=").append(path)
            .append("\njava.util.logging.FileHandler.limit=").append(getFileSize())
            .append("\njava.util.logging.FileHandler.count=").append(getFileCount())
            .append("\njava.util.logging.FileHandler.encoding=").append(StringUtil.UTF8.name());
        }
        // The console handler is left out only when the system property is exactly "true". If
        // there is also no folder, the result has no file or console handler at all.
        if (!System.getProperty("log.config.noConsoleHandler", "false").equals("true")) {
            if (logFolder == null) {
                System.err.println("Logging messages to console");
            }
            String csName = getConsoleHandlerName();
            handlers.add(csName);
            propStr.append("\n").append(csName).append(".level")
            .append("=ALL").append("\n").append(csName)
            .append(".formatter=").append(formatterClassName);
        }
        if (RunEnvironment.RUNNING_IN_JUNIT) {
            handlers.add("com.albenex.pss.util.TestLogHandler");
            propStr.append("\ncom.albenex.pss.util.TestLogHandler.level=ALL")
            .append("\ncom.albenex.pss.util.TestLogHandler.formatter=")
            .append(formatterClassName);
        }

        // These fixed levels come before the extra lines. If the text is read as Properties, a
        // later line with the same key from the file wins.
        propStr.append("\norg.eclipse.jetty.server.session.level=WARNING");
        propStr.append("\norg.hibernate.orm.deprecation.level=SEVERE");

        if (getExtraConfig() != null) {
            for (String extraConfig : getExtraConfig()) {
                propStr.append("\n").append(extraConfig);

            }
        }
        // propStr starts with a newline, so the handler list stays alone on the first line.
        return "handlers=" + StringUtil.cList(handlers) + propStr;
    }

    private String getConsoleHandlerName() {
        Class<? extends ConsoleHandler> consoleHandler = RunEnvironment.RUNNING_IN_JUNIT ? JunitConsoleHandler.class  : ConsoleHandler.class;
        return consoleHandler.getName();
    }

    /**
     * Colouring is read from a JVM system property, not from the loaded file. The formatter it
     * picks is shared by every handler, including the file handler.
     */
    private String getFormatterClassName() {
        if (isConsoleColouringEnabled()) {
            return useJsonLogging ? COLOURING_JSON_LOG_FORMATTER_CLASS_NAME : COLOURING_PLAIN_LOG_FORMATTER_CLASS_NAME;
        } else {
            return useJsonLogging ? JSON_LOG_FORMATTER_CLASS_NAME : PLAIN_LOG_FORMATTER_CLASS_NAME;
        }
    }

    long getFileSize() {
        return fileSize;
    }

    int getFileCount() {
        return fileCount;
    }

    long getSdCardCsvFileSize() {
        return sdCardCsvFileSize;
    }

    int getSdCardCsvFileCount() {
        return sdCardCsvFileCount;
    }

    List<String> getExtraConfig() {
        return extraConfig;
    }

    public File getLogDir() {
        return logDir;
    }
    
    boolean useJsonLogging() {
        return useJsonLogging;
    }

    boolean isConsoleColouringEnabled() {
        return Boolean.getBoolean(USE_COLOURS_IN_CONSOLE_CONFIG);
    }

    /**
     * Both ends are exclusive: above 8192 and below 4,294,967,296, so 8192 itself is rejected.
     */
    private static boolean isAcceptableSize(long fileSize) {
        return fileSize > 8 * 1024 && fileSize < 4L * 1024 * 1024 * 1024;
    }

    /**
     * Accepts 1 to 99999. Zero and negative counts leave the current value in place.
     */
    private static boolean isAcceptableFileCount(int fileCount) {
        return fileCount > 0 && fileCount < 100000;
    }

    public String getSystemTimeZone() {
        return systemTimeZone;
    }

}
