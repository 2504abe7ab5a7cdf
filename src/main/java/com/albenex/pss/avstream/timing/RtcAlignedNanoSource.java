package com.albenex.pss.avstream.timing;

/**
 * A stream clock that follows the monotonic clock while it agrees with the wall clock (RTC). If
 * the wall clock moves away from it by more than MAX_DRIFT_MS (the system time was set), reading
 * fails with StreamSynchronizationLost, so the stream restarts on the new time.
 */
public class RtcAlignedNanoSource implements StreamNanoSource {

	static final long MAX_DRIFT_MS = 1000;

	private final long startNanos;
	private final long startMillis;

	private RtcAlignedNanoSource() {
		this.startNanos = System.nanoTime();
		this.startMillis = System.currentTimeMillis();
	}

	/**
	 * A source aligned with the wall clock as it is now.
	 */
	public static RtcAlignedNanoSource getNewSource() {
		return new RtcAlignedNanoSource();
	}

	@Override
	public long nanoTime() throws StreamSynchronizationLost {
		long nanos = System.nanoTime();
		check(nanos);
		return nanos;
	}

	/**
	 * Milliseconds on the wall-clock scale of the start of this source, advanced by the monotonic
	 * clock.
	 */
	@Override
	public long currentTimeMillis() throws StreamSynchronizationLost {
		long nanos = System.nanoTime();
		check(nanos);
		return startMillis + (nanos - startNanos) / 1_000_000L;
	}

	private void check(long nanos) throws StreamSynchronizationLost {
		long monotonicMillis = (nanos - startNanos) / 1_000_000L;
		long wallMillis = System.currentTimeMillis() - startMillis;
		long drift = wallMillis - monotonicMillis;
		if (Math.abs(drift) > MAX_DRIFT_MS) {
			throw new StreamSynchronizationLost("wall clock moved by " + drift + " ms");
		}
	}
}
