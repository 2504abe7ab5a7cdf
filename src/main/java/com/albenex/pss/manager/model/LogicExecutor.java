/*
 * Wraps a single-thread ExecutorService, refusing and logging any task handed to it after
 * shutdown.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

// Runs submitted tasks one at a time on a single "logic-executor" thread.
public class LogicExecutor extends Thread implements Executor {

	private static final Log LOG = Log.makeLog();

	private final ExecutorService executor = Executors.newSingleThreadExecutor( new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "logic-executor");
		}
	});

	/**
	 * Returns null instead of a Future once the executor is shut down, so callers must check for
	 * null.
	 */
	public Future<?> submit( Runnable runnable ) {
		Future<?> task;
		if (executor.isShutdown()) {
			LOG.error("Cannot submit task - logic-executor is shut down");
			task = null;
		} else {
			task = executor.submit(runnable);
		}
		return task;
	}

	public void shutdown() {
		// shutdownNow interrupts the running task and discards queued ones, and afterwards both
		// submission methods log an error.
		executor.shutdownNow();
	}

	@Override
	public void execute(Runnable command) {
		if (executor.isShutdown()) {
			LOG.error("Cannot submit task - logic-executor is shut down");
		} else {
			executor.execute(command);
		}
	}
}
