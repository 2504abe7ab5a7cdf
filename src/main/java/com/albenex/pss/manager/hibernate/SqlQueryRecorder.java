package com.albenex.pss.manager.hibernate;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.resource.jdbc.spi.StatementInspector;

/**
 * Shared StatementInspector that counts the SQL each thread runs and can prefix it with a marker
 * comment.
 */
public class SqlQueryRecorder implements StatementInspector 
{
  private static final long serialVersionUID = 1L;
  public static final SqlQueryRecorder INSTANCE = new SqlQueryRecorder();

  // Per-thread recorder. start() installs a fresh map for the calling thread and stopAndGet()
  // removes it. A thread that has no recorder active passes SQL through untouched.
  private final transient ThreadLocal<Map<String, Integer>> recording = new ThreadLocal<>();
  private final transient ThreadLocal<String> tag = new ThreadLocal<>();

  private SqlQueryRecorder()
  {
  }

  /**
   * Replaces any recording already active on this thread, discarding its counts.
   */
  public void start(String marker)
  {
    recording.set(new LinkedHashMap<>());
    tag.set(sanitiseMarker(marker));
  }

  /**
   * Returns an empty immutable map when start was not called on this thread.
   */
  public Map<String, Integer> stopAndGet()
  {
    Map<String, Integer> counts = recording.get();
    recording.remove();
    tag.remove();
    return counts == null ? Map.of() : counts;
  }

  @Override
  public String inspect(String sql)
  {
    Map<String, Integer> counts = recording.get();
    if (counts != null)
    {
      // Insertion-ordered map, so counts come back in first-executed order; identical SQL text
      // shares one count.
      counts.merge(sql, 1, Integer::sum);
    }
    String marker = tag.get();
    if (marker != null)
    {
      return "/* " + marker + " */ " + sql;
    }
    return sql;
  }

  // Prevent marker content from escaping the SQL comment.
  private static String sanitiseMarker(String marker)
  {
    // A blank marker means no comment prefix is added.
    if (marker == null || marker.isBlank())
    {
      return null;
    }
    return marker
      .replace("*/", "* /")
      .replace("/*", "/ *")
      .replaceAll("\\s+", " ")
      .trim();
  }
}
