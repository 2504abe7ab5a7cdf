package com.albenex.pss.platform;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Tells the platform side of the process when the manager logic has finished starting, so that
 * platform changes which act on the manager's own settings (ManagerChange, applied through
 * ManagerSettingsUpdater) can wait for it instead of racing the start. LogicImpl calls
 * logicInitComplete at the end of start-up.
 */
public final class PlatformMonitor {
	private static final Log LOG = Log.makeLog();

	private static final CompletableFuture<Logic> LOGIC = new CompletableFuture<>();

	private PlatformMonitor() {
	}

	/** Records that the logic has started; later calls are ignored. */
	public static void logicInitComplete(Logic logic) {
		if (LOGIC.complete(logic)) {
			LOG.info("Platform monitor: manager logic initialisation complete");
		}
	}

	public static boolean isLogicInitComplete() {
		return LOGIC.isDone();
	}

	/** The started logic, or null while it is still starting. */
	public static Logic getLogic() {
		return LOGIC.getNow(null);
	}

	/** Waits for the logic to finish starting, up to the timeout. */
	public static Logic awaitLogic(Duration timeout) throws InterruptedException, TimeoutException {
		try {
			return LOGIC.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			throw new IllegalStateException(e.getCause());
		}
	}
}
