package com.albenex.pss.avstream.timing;

/**
 * The clock a stream is timed by. Reading it fails with StreamSynchronizationLost when the clock
 * can no longer be trusted for the stream.
 */
public interface StreamNanoSource {

	long nanoTime() throws StreamSynchronizationLost;

	long currentTimeMillis() throws StreamSynchronizationLost;
}
