package com.albenex.pss.avstream.timing;

/**
 * Thrown when a stream's timing can no longer be related to real time, for example because the
 * wall clock was stepped; the stream has to be restarted.
 */
public class StreamSynchronizationLost extends Exception {

	private static final long serialVersionUID = 1L;

	public StreamSynchronizationLost(String message) {
		super(message);
	}
}
