package com.albenex.pss.manager.model;

import com.albenex.pss.util.Log;

/**
 * A long-running job done in small pieces on a thread of its own: run initialises it, does pieces
 * until one says the task is finished or fails, and always tidies up. Its progress (a value between
 * a minimum and a maximum, and a status message) can be read while it runs by whoever was handed
 * the task through a {@link LongTaskListener}.
 */
public abstract class LongTask implements Runnable {
	private static final Log LOG = Log.makeLog();

	/** Is handed the task before it starts, to follow its progress. */
	public interface LongTaskListener {
		void setLongTask(LongTask task);
	}

	/** Prepares the task, for example by taking locks. */
	public abstract void initialiseTask() throws Exception;

	/** Does one piece of the task; true when the task is finished. */
	public abstract boolean doPieceOfTask() throws Exception;

	/** Releases what the task holds; runs however the task ended. */
	public abstract void tidyUpTask();

	public abstract int getCurrentValue();

	public abstract int getMinValue();

	public abstract int getMaxValue();

	public abstract String getStatusMsg();

	@Override
	public void run() {
		try {
			initialiseTask();
			while (!doPieceOfTask()) {
				// next piece
			}
		} catch (Exception e) {
			LOG.error(e, "Long task %s failed", getClass().getSimpleName());
		} finally {
			tidyUpTask();
		}
	}

	/** Notes the progress of the task in the log. */
	protected void reportTaskProgressed(String statusMsg, int value) {
		LOG.trace("%s: %s (%d of %d)", getClass().getSimpleName(), statusMsg, value, getMaxValue());
	}
}
