package com.albenex.pss.avstream.timing;

/**
 * Turns the timestamps a live source reports into the timestamps sent on, in the same clock, so
 * that playback keeps pace with real time.
 */
public interface StreamTimestampConditioner {

	String getName();

	/**
	 * The timestamp for a first frame that carries none of its own: the stream time now.
	 */
	long getUnsyncedInitialFrameTimestamp() throws StreamSynchronizationLost;

	/**
	 * The conditioned timestamp of a frame with the given reported timestamp.
	 */
	long getFrameTimestamp(long reportedTimestamp) throws StreamSynchronizationLost, DiscardOutOfSequenceFrame;
}
