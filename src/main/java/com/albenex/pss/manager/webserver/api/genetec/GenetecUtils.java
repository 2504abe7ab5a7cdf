/*
 * Converts Instants and Dates to and from UTC timestamp strings with millisecond precision and a
 * literal trailing Z, and builds an error marker string. Every conversion returns null for null
 * input.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class GenetecUtils {
  private GenetecUtils() {
  }

  /**
   * The UTC zone lets format render any Instant. Because 'Z' is a literal in the pattern, parsing
   * accepts only strings with exactly three fraction digits and a trailing Z; other offsets throw
   * DateTimeParseException.
   */
  private static final DateTimeFormatter FORMATTER = DateTimeFormatter
      .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
      .withZone(ZoneOffset.UTC);

  public static String getTimestamp() {
    return getTimestamp(Instant.now());
  }

  public static String getTimestamp(Instant when) {
    return when == null ? null : FORMATTER.format(when);
  }

  public static String getTimestamp(Date when) {
    return when == null ? null : FORMATTER.format(when.toInstant());
  }

  public static ZonedDateTime toDateTime(String when) {
    return when == null ? null : ZonedDateTime.parse(when, FORMATTER);
  }

  public static Date toDate(String when) {
    return when == null ? null : Date.from(toDateTime(when).toInstant());
  }

  /**
   * For param "foo" this yields "#error.foo=501".
   */
  public static String unsupported(String param) {
    return "#error." + param + "=501";
  }
}
