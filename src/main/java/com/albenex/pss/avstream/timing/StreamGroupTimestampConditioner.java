package com.albenex.pss.avstream.timing;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties the conditioners of the streams of one source (its video and audio) to a single epoch, so
 * they stay in step. The first frame of any member starts the group.
 */
public class StreamGroupTimestampConditioner {

	final StreamNanoSource nanoSource;
	boolean started;

	/**
	 * Real time (nanoseconds) of stream time 0, as measured on the first frame.
	 */
	private long groupEpochNanos;
	private final List<RtcAlignedTimestampConditioner> members = new ArrayList<>();

	public StreamGroupTimestampConditioner() {
		this(RtcAlignedNanoSource.getNewSource());
	}

	public StreamGroupTimestampConditioner(StreamNanoSource nanoSource) {
		this.nanoSource = nanoSource;
	}

	synchronized void add(RtcAlignedTimestampConditioner member) {
		members.add(member);
		if (started) {
			setEpoch(member);
		}
	}

	/**
	 * Starts the group on a first frame of stream time streamTimeMs arriving at nowNanos.
	 */
	synchronized void start(long nowNanos, long streamTimeMs, RtcAlignedTimestampConditioner first) {
		if (started) {
			return;
		}
		started = true;
		groupEpochNanos = nowNanos - streamTimeMs * 1_000_000L;
		for (RtcAlignedTimestampConditioner m : members) {
			setEpoch(m);
		}
	}

	/**
	 * The first frame arrived after the initial latency; later frames are expected after the
	 * running latency, so the member's epoch is moved by the difference.
	 */
	private void setEpoch(RtcAlignedTimestampConditioner m) {
		m.epochNanoTime = groupEpochNanos + (m.latencyMs - m.initialLatencyMs) * 1_000_000L;
	}
}
