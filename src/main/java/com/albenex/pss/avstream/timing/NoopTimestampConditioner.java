/*
 * Conditioner that changes nothing: each frame keeps its reported timestamp, none is ever
 * discarded, and a first frame without one gets 0.
 */
package com.albenex.pss.avstream.timing;

/**
 * Passes reported timestamps through unchanged.
 */
public class NoopTimestampConditioner implements StreamTimestampConditioner {

	@Override
	public String getName() {
		return "noop";
	}

	@Override
	public long getUnsyncedInitialFrameTimestamp() {
		return 0;
	}

	@Override
	public long getFrameTimestamp(long reportedTimestamp) {
		return reportedTimestamp;
	}
}
