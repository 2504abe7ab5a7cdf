/*
 * Helpers for exception cause chains: rootCause follows getCause to the innermost throwable, and
 * sanitise hangs a BatchUpdateException's next exception onto that root so it appears when the
 * chain is logged.
 */
package com.albenex.pss.database.util;

import com.albenex.pss.util.Log;

import java.sql.BatchUpdateException;

public class ExceptionUtil {

  private static final Log LOG = Log.makeLog();

  private ExceptionUtil() {
    // Utility
  }

  public static Throwable sanitise(Throwable e) {
    Throwable root = rootCause(e);
    if (root instanceof BatchUpdateException bue && bue.getNextException() != null) {
      // Recurses so that a next exception which itself wraps a batch failure is linked the same
      // way.
      root.initCause(sanitise(bue.getNextException()));
    }
    return e;
  }

  public static Throwable rootCause(Throwable e) {
    while (e.getCause() != null) {
      e = e.getCause();
    }
    return e;
  }

  public static void sanitiseAndPrintStackTrace(Throwable e) {
    sanitise(e);
    LOG.error(e, "Sanitising this error");
  }

}
