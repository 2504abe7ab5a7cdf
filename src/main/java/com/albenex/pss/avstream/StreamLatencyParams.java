package com.albenex.pss.avstream;

import java.time.Duration;

/**
 * How much a stream source buffers before sending: at the start of a stream, and while running,
 * separately for video and audio.
 */
public class StreamLatencyParams {

	public final Duration videoInitialLatency;
	public final Duration videoRunningLatency;
	public final Duration audioInitialLatency;
	public final Duration audioRunningLatency;

	public StreamLatencyParams(Duration videoInitialLatency, Duration videoRunningLatency, Duration audioInitialLatency, Duration audioRunningLatency) {
		this.videoInitialLatency = videoInitialLatency;
		this.videoRunningLatency = videoRunningLatency;
		this.audioInitialLatency = audioInitialLatency;
		this.audioRunningLatency = audioRunningLatency;
	}

	@Override
	public String toString() {
		return "StreamLatencyParams{video " + videoInitialLatency.toMillis() + "/" + videoRunningLatency.toMillis()
			+ " ms, audio " + audioInitialLatency.toMillis() + "/" + audioRunningLatency.toMillis() + " ms}";
	}
}
