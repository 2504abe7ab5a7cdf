package com.albenex.pss.manager.logic.device.discovery;

import java.util.Objects;

/**
 * The sequence number a device puts in its discovery responses: a boot id that changes whenever
 * the device restarts, and a counter within that boot, with the time the response was sent.
 */
public class DiscoverySequenceNo {
	public String boot;
	public long seq;
	public long time;

	public DiscoverySequenceNo() {
	}

	public DiscoverySequenceNo(String boot, long seq, long time) {
		this.boot = boot;
		this.seq = seq;
		this.time = time;
	}

	/**
	 * Whether this number is newer than the last accepted one. A different boot is newer when it
	 * was sent no more than toleranceMillis before the last one; within a boot the counter must
	 * rise. Anything is newer than no number.
	 */
	public boolean isUpToDate(DiscoverySequenceNo last, long toleranceMillis) {
		if (last == null)
			return true;
		if (!Objects.equals(boot, last.boot))
			return time + toleranceMillis >= last.time;
		return seq > last.seq;
	}

	@Override
	public String toString() {
		return boot + ":" + seq;
	}
}
