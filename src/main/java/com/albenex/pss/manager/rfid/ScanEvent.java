package com.albenex.pss.manager.rfid;

import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.Log;

import java.time.Instant;

/**
 * The touch assign started by one scan at an RFID reader. Only the reader's current scan acts on
 * the reader; the outcome of a scan replaced by a newer one is ignored.
 *
 * @param <C> the reader type
 * @param <D> the device type
 */
public class ScanEvent<C extends RfidReaderController<D>, D> implements TouchAssignInitiator<D> {
	private static final Log LOG = Log.makeLog();

	/** How long a scanned badge may take to collect its device, as for USB scans: 15 seconds. */
	public static final long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = 15000;

	private final C controller;
	private final Instant startTime = Instant.now();

	public ScanEvent(C controller) {
		this.controller = controller;
	}

	private boolean isCurrent() {
		return controller.getCurrentEvent() == this;
	}

	private void eventFinished() {
		if (isCurrent())
			controller.setCurrentEvent(null);
	}

	@Override
	public String getName() {
		return "USB";
	}

	@Override
	public Instant getStartTime() {
		return startTime;
	}

	@Override
	public boolean isDeviceInScope(D device) {
		return true;
	}

	@Override
	public long getCollectBadgeTimeoutMs() {
		return ASSIGN_COLLECT_TIMEOUT_DELAY_MS;
	}

	@Override
	public boolean isLocal() {
		return true;
	}

	@Override
	public void notifyAssignSuccessful() {
		if (isCurrent()) {
			LOG.info("Touch assign success");
			controller.success();
		}
	}

	@Override
	public void notifyFailed() {
		if (isCurrent()) {
			LOG.info("Touch assign failure");
			controller.failure();
			eventFinished();
		}
	}

	@Override
	public void notifyBadgeRemoved(D device) {
		if (isCurrent()) {
			LOG.info("Device removed");
			controller.awaitTag();
			eventFinished();
		}
	}

	@Override
	public void notifyBadgeReturned(D device) {
		if (isCurrent()) {
			LOG.info("Device automatically returned");
			controller.awaitTag();
			eventFinished();
		}
	}

	@Override
	public void notifySuccess() {
		if (isCurrent()) {
			LOG.info("Notify success");
			controller.shortSuccess();
			eventFinished();
		}
	}
}
