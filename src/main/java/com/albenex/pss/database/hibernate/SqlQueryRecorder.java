/*
 * Counts the SQL statements Hibernate sends and prefixes each statement with a comment holding a
 * caller-chosen marker. All state is per thread: start opens a fresh count map and marker for the
 * calling thread, inspect updates them for every statement on that thread, and stopAndGet hands
 * back the counts and clears both. A thread that never called start still has its SQL passed
 * through unchanged and uncounted.
 */
package com.albenex.pss.database.hibernate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.resource.jdbc.spi.StatementInspector;

/**
 * Hibernate {@link StatementInspector} that is designed to record the SQL queries executed by Hibernate.
 * The client must specify a marker prefix that is to be added to each query sent to the database
 * (as a prefixing comment) to allow the queries to be identified for query performance logging.
 * Queries are only recorded while a recording is active.
 * This class is thread-safe.
 */
public class SqlQueryRecorder implements StatementInspector
{
  private static final long serialVersionUID = 1L;

  /**
   * Single shared instance; the constructor is private, so Hibernate has to be configured with
   * this object.
   */
  public static final SqlQueryRecorder INSTANCE = new SqlQueryRecorder();

  /**
   * Per-thread counts keyed by SQL text. A null value means no recording is active on this thread.
   */
  private final transient ThreadLocal<Map<String, Integer>> recording = new ThreadLocal<>();

  /**
   * Per-thread sanitised marker. A null value means statements are passed through without a
   * prefix.
   */
  private final transient ThreadLocal<String> tag = new ThreadLocal<>();

  /**
   * Creates a new SQL query recorder instance.
   */
  private SqlQueryRecorder()
  {
  }

  /**
   * Starts recording queries and assigns a tag to mark any queries that are recorded.
   * @param marker  the recording marker
   */
  public void start(final String marker)
  {
    // A LinkedHashMap keeps statements in the order they were first executed. Calling start again
    // discards any counts not yet collected.
    recording.set(new LinkedHashMap<>());
    tag.set(sanitiseMarker(marker));
  }

  /**
   * Stops recording of queries and returns the queries recorded since the last call to {@link #start(String)}.
   * This call is safe to be made even if {@link #start(String)} was not called.
   * Recording is only ever stopped by calling this method.
   * @return  a map of the recorded queries and the number of times each one was executed
   */
  public Map<String, Integer> stopAndGet()
  {
    // The caller receives the live map rather than a copy. It is detached from the thread first,
    // so inspect can no longer change it.
    final Map<String, Integer> counts = recording.get();
    recording.remove();
    tag.remove();

    // With no active recording the caller gets an immutable empty map, never null.
    return counts == null ? Map.of() : counts;
  }

  @Override
  public String inspect(final String sql)
  {
    final Map<String, Integer> counts = recording.get();
    if (counts != null)
    {
      // The key is the SQL before the marker is added. A statement's first execution stores 1, and
      // each later one adds 1.
      counts.merge(sql, 1, Integer::sum);
    }

    final String marker = tag.get();
    return marker == null ? sql : "/* " + marker + " */ " + sql;
  }

  /**
   * Sanitise the given marker so that it does not conflict with the SQL comment delimiters and that
   * any runs of whitespace are collapsed to a single space.
   * @param marker  the marker to sanitise
   * @return  the sanitised marker, or null if the marker is null or blank
   */
  private static String sanitiseMarker(final String marker)
  {
    if (marker == null || marker.isBlank())
    {
      return null;
    }

    return marker.replace("*/", "* /")
                 .replace("/*", "/ *")
                 .replaceAll("\\s+", " ")
                 .trim();
  }
}
