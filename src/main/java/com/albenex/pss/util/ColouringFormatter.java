/*
 * Wraps already formatted log text in a prefix picked by level code and a shared reset suffix, all
 * read once at construction from a properties file in the working directory. Keys start with the
 * runtime class name, so a subclass reads its own entries. Missing keys give empty strings, so the
 * text then passes through unchanged.
 */
package com.albenex.pss.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.Optional;
import java.util.Properties;

/**
 * Base class fetching the config for and applying colouring
 */
public class ColouringFormatter {
    private final String severeRaw;
    private final String warningRaw;
    private final String infoRaw;
    private final String traceRaw;
    private final String reset;

    private static final String COLOUR_CONFIG_FILENAME = "colouring-log-formatter.properties";


    public ColouringFormatter() {
        this(loadPropertiesFromFile());
    }

    ColouringFormatter(Properties properties) {
        String className = getClass().getName();

        severeRaw = properties.getProperty(className + ".severePrefix", "");
        warningRaw = properties.getProperty(className + ".warningPrefix", "");
        infoRaw = properties.getProperty(className + ".infoPrefix", "");
        // The finePrefix entry supplies the prefix for every level code other than severe, warning
        // and info, not only fine.
        traceRaw = properties.getProperty(className + ".finePrefix", "");
        reset = properties.getProperty(className + ".resetSuffix", "");
    }

    /**
     * An IOException, such as a missing file, is reported on stderr and leaves the properties
     * empty instead of failing construction.
     */
    private static Properties loadPropertiesFromFile() {
        Properties properties = new Properties();
        try (FileReader fileReader = new FileReader(COLOUR_CONFIG_FILENAME)) {
            properties.load(fileReader);

        } catch (IOException e) {
            System.err.println("Error occurred while getting coloring formatter properties:" + e.getLocalizedMessage());
        }
        return properties;
    }


    String performFormat(String originalText, String level) {
        String prefix;
        // A null level counts as info; the trace code "t" or a full level name such as "FINE"
        // falls through to the default branch.
        switch (Optional.ofNullable(level).orElse(Log.INFO_CODE)) {
            case Log.SEVERE_CODE:
                prefix = severeRaw;
                break;

            case Log.WARNING_CODE:
                prefix = warningRaw;
                break;

            case Log.INFO_CODE:
                prefix = infoRaw;
                break;

            default:
                prefix = traceRaw;
        }

        return prefix + originalText + reset;
    }
}
