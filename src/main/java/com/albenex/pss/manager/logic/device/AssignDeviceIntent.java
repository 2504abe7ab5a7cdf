package com.albenex.pss.manager.logic.device;

/**
 * A device assignment in progress, holding what it reserved (such as a licence slot). Closing it,
 * once the assignment is done or dropped, frees what it held; later closes do nothing.
 */
public class AssignDeviceIntent implements AutoCloseable {
	private Runnable onClose;

	/** @param onClose run when the intent is closed, or null when nothing is held */
	public AssignDeviceIntent(Runnable onClose) {
		this.onClose = onClose;
	}

	@Override
	public void close() {
		Runnable r;
		synchronized (this) {
			r = onClose;
			onClose = null;
		}
		if (r != null)
			r.run();
	}
}
