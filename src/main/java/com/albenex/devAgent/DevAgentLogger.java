package com.albenex.devAgent;

/**
 * Where a device agent writes its log.
 */
public interface DevAgentLogger {
   void trace(String msg);

   void info(String msg);

   void error(String msg);

   void error(Throwable t, String msg);
}
