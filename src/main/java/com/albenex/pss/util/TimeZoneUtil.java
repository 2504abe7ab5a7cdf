package com.albenex.pss.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's time zone. Normally it is the operating system's zone, read afresh on each
 * "uncached" call so that a change shows at once; where the system has no time zone database
 * the zone must be configured (from the settings) and is then held here and set as the JVM's
 * default.
 */
public class TimeZoneUtil {

    private static final Log LOG = Log.makeLog();

    /** Locale used for time zone abbreviations, which other locales may not have. */
    public static final Locale TIME_ZONE_ABBREVIATION_LOCALE = Locale.ENGLISH;

    private static volatile boolean configurationRequired;
    private static volatile ZoneId configuredZone;

    /** Sets the zone named in the logging settings, if any, as the JVM's default. */
    public static void initialize(String systemTimeZone) {
        if (StringUtil.isEmpty(systemTimeZone)) {
            return;
        }
        try {
            ZoneId zone = ZoneId.of(systemTimeZone);
            configuredZone = zone;
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
        } catch (DateTimeException e) {
            LOG.warn("Ignoring unknown system time zone '%s'", systemTimeZone);
        }
    }

    /** Whether the zone must be configured because the system has no time zone database. */
    public static void setConfigurationRequired(boolean required) {
        configurationRequired = required;
    }

    public static boolean isConfigurationRequired() {
        return configurationRequired;
    }

    /**
     * Makes the zone the server's zone (the JVM's default).
     * @return true if this changed the zone
     */
    public static boolean configure(String zoneId) {
        ZoneId zone = ZoneId.of(zoneId);
        ZoneId old = getZoneIdUncached();
        configuredZone = zone;
        if (zone.equals(old) && zone.equals(ZoneId.systemDefault())) {
            return false;
        }
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        return !zone.equals(old);
    }

    /**
     * The server's zone, read afresh: the configured zone if there is one, otherwise the
     * operating system's zone (on Linux from /etc/timezone or the /etc/localtime link), otherwise
     * the JVM's default.
     */
    public static ZoneId getZoneIdUncached() {
        ZoneId configured = configuredZone;
        if (configured != null) {
            return configured;
        }
        if (!configurationRequired) {
            ZoneId system = readSystemZone();
            if (system != null) {
                return system;
            }
        }
        return ZoneId.systemDefault();
    }

    private static ZoneId readSystemZone() {
        try {
            Path timezoneFile = Paths.get("/etc/timezone");
            if (Files.isRegularFile(timezoneFile)) {
                return ZoneId.of(Files.readString(timezoneFile, StandardCharsets.UTF_8).trim());
            }
            Path localtime = Paths.get("/etc/localtime");
            if (Files.isSymbolicLink(localtime)) {
                String target = Files.readSymbolicLink(localtime).toString();
                int i = target.indexOf("zoneinfo/");
                if (i >= 0) {
                    return ZoneId.of(target.substring(i + "zoneinfo/".length()));
                }
            }
        } catch (IOException | DateTimeException e) {
            LOG.trace("Can't read the system time zone: %s", e.getMessage());
        }
        return null;
    }

    /** The current offset of the server's zone from UTC, in milliseconds. */
    public static int getCurrentUTCOffsetMillisUncached() {
        return getZoneIdUncached().getRules().getOffset(Instant.now()).getTotalSeconds() * 1000;
    }

    public static void logStartupInfo() {
        LOG.info("Time zone: default = %s, system = %s, configuration required = %s",
                ZoneId.systemDefault(), getZoneIdUncached(), configurationRequired);
    }
}
