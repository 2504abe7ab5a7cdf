package com.albenex.pss.manager.rfid.device;

import java.time.Instant;

/**
 * Whatever starts a touch assign (an RFID scan at a reader, a dock or the API): it names itself,
 * says which devices it may assign, and hears how the assignment went.
 *
 * @param <D> the device type
 */
public interface TouchAssignInitiator<D> {
	String getName();

	/** When the touch assign started. */
	Instant getStartTime();

	boolean isDeviceInScope(D device);

	long getCollectBadgeTimeoutMs();

	boolean isLocal();

	void notifyAssignSuccessful();

	void notifyFailed();

	void notifyBadgeRemoved(D device);

	void notifyBadgeReturned(D device);

	void notifySuccess();
}
