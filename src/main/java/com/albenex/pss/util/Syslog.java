/*
 * Static front end over a syslog4j client: initialise builds the client from InitSettings and sets
 * its host, facility, port and tag, and each level method funnels into doLog, which prefixes the
 * tag and sends the line. Until initialise runs, log calls are dropped, and any failure while
 * formatting or sending is swallowed.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.model.InitSettings;

import org.productivity.java.syslog4j.SyslogIF;

public class Syslog {
  private static SyslogIF syslog;
  private static String TAG;

  public static void initialise(InitSettings settings) {
    syslog = org.productivity.java.syslog4j.Syslog.getInstance(settings.getSyslogProtocol());
    syslog.getConfig().setHost(settings.getSyslogHostname());
    syslog.getConfig().setFacility(settings.getSyslogFacility());
    syslog.getConfig().setPort(settings.getSyslogPort());
    TAG = settings.getSyslogTag();
  }

  // Levels are the standard syslog severities (7 = debug ... 2 = critical).
  public static void debug(String message, Object... params) {
    doLog(7, message, params);
  }

  public static void info(String message, Object... params) {
    doLog(6, message, params);
  }

  public static void warn(String message, Object... params) {
    doLog(4, message, params);
  }

  public static void error(String message, Object... params) {
    doLog(3, message, params);
  }

  public static void critical(String message, Object... params) {
    doLog(2, message, params);
  }

  private static void doLog(int level, String message, Object... params) {
    try {
      if (syslog != null) {
        // Formatting happens only when arguments are given, so a message containing a bare '%' and
        // no params is sent unchanged.
        if (params.length > 0) {
          message = String.format(message, params);
        }
        syslog.log(level, TAG + ": " + message);
      }
    } catch (Throwable t) {
    }
  }
}
