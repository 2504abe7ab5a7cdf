/*
 * Adapts the device agent's logging interface to the server log, passing each message as an
 * argument to a "%s" format rather than as the format string itself.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.pss.util.Log;

/**
 * Writes the IVR device agent's log into the server log.
 */
class DevAgentLoggerImpl implements DevAgentLogger {
	private static final Log LOG = Log.makeLog();

	@Override
	public void trace(String msg) {
		LOG.trace("%s", msg);
	}

	@Override
	public void info(String msg) {
		LOG.info("%s", msg);
	}

	@Override
	public void error(String msg) {
		LOG.error("%s", msg);
	}

	@Override
	public void error(Throwable t, String msg) {
		LOG.error(t, "%s", msg);
	}
}
