/*
 * Builds device agents by passing the executor, logger and connection listener to the
 * implementation class, so callers see only the interface.
 */
package com.albenex.devAgent;

import com.albenex.devAgent.impl.DevAgentImpl;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Makes device agents.
 */
public class DevAgentFactory {
   private DevAgentFactory() {
   }

   public static DevAgent createAgent(ScheduledExecutorService executor, DevAgentLogger logger, DevAgentListener listener) {
      // Each call returns a new, separate agent.
      return new DevAgentImpl(executor, logger, listener);
   }
}
