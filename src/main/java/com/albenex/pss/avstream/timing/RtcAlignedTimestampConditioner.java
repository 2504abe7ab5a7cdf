package com.albenex.pss.avstream.timing;

import com.albenex.pss.util.Log;

import java.util.Arrays;

/**
 * @see StreamTimestampConditioner
 * <p>
 * RtcAlignedTimestampConditioner guarantees playback within a minimum period of
 * real time, by taking the first frame in the stream as indicating stream
 * playback start, and giving each subsequent frame a timestamp according to the
 * same ratio between the number of frames in the stream and a nominal clock
 * rate for the stream as is used to derive the real time from the start of
 * stream passed since that frame was recorded.
 * <p>
 * RtcAlignedTimestampConditioner builds up a collection of samples of the
 * difference between the real time passed since stream start and the presumed
 * stream time for each frame based on its timestamp, filtering these to
 * determine the "minimum" state of synchronisation (which implies minimum
 * latency) of the player.
 * <p>
 * RtcAlignedTimestampConditioner assumes a fixed delay on receiving and
 * processing the first frame of the stream (the initialLatency), which can be
 * compensated for fully in the timestamping and minimum state of
 * synchronisation.
 * <p>
 * RtcAlignedTimestampConditioner assumes that further delays may be introduced
 * by processing time and by buffering during transmission. The latter (which is
 * highly variable) may be assumed to be bounded.
 * <p>
 * Instantaneous processing delays are not compensated for unless they have an
 * impact on a subsequent frame, in which case they will alter the measured
 * minimum state of synchronisation. However, if the processing time varies
 * between subgroups of frames (as for example when frames are decoded in groups
 * according to key-frame groups) then the instantaneous processing delay will
 * tend to introduce a variance in the difference between real time and stream
 * time at its subsequent minimum state of synchronisation.
 */
public class RtcAlignedTimestampConditioner implements StreamTimestampConditioner {

	private static final Log LOG = Log.makeLog();

	private static final long ADJUST_THRESHOLD = 5000000l; // 5ms
	private static final long CONTINUE_ADJUST_THRESHOLD = 1000000l; // 1ms
	private static final double ADJUST_OVER_INTERVALS_SECS = 20; // 20s
	private static final int MAX_DISCREPANCY_SAMPLE_COUNT = 250;
	private static final int MIN_STEP_AUDIO_MS = 25;

	private final StreamGroupTimestampConditioner group;
	private final StreamNanoSource nanoSource;
	private final String name;
	private final int clock;

	final int initialLatencyMs;
	final int latencyMs;
	final int minStepMs;

	long epochNanoTime;

	private double clockToNanos;
	private double nanosToClock;

	private long[] discrepancies = new long[MAX_DISCREPANCY_SAMPLE_COUNT];
	private int discrepancyCount;

	private long startAdjustThresholdNanos;
	private long adjustmentNanos;
	private long adjustment;
	private long adjustmentPerFrame;
	private long lastAdjustmentTime;

	private long lastReportedTimestamp = -1;

	private RtcAlignedTimestampConditioner(
			String name,
			StreamGroupTimestampConditioner group,
			int clock,
			int initialLatencyMs,
			int latencyMs,
			boolean audio) {

		this.name = name;
		this.group = group;
		this.nanoSource = group.nanoSource;
		this.clock = clock;
		this.clockToNanos = 1e9d / clock;
		this.nanosToClock = 1 / clockToNanos;
		this.initialLatencyMs = initialLatencyMs;
		this.latencyMs = latencyMs;
		this.minStepMs = audio ? MIN_STEP_AUDIO_MS : 0;
		// The first adjustment must exceed both 5ms and the audio minimum step, so audio is
		// stepped by at least 25ms.
		this.startAdjustThresholdNanos = Math.max(ADJUST_THRESHOLD, minStepMs * 1000000l);
	}

	private void addToGroup() {
		group.add(this);
	}

	public static RtcAlignedTimestampConditioner create(
			String name,
			StreamGroupTimestampConditioner group,
			int clock,
			int initialLatencyMs,
			int latencyMs,
			boolean audio) {

		RtcAlignedTimestampConditioner rtcAlignedTimestampConditioner =
				new RtcAlignedTimestampConditioner(name, group, clock, initialLatencyMs, latencyMs, audio);
		rtcAlignedTimestampConditioner.addToGroup();
		return rtcAlignedTimestampConditioner;
	}

	@Override public String getName() {
		return name; }

	@Override
	public synchronized long getUnsyncedInitialFrameTimestamp()
			throws StreamSynchronizationLost {

		long nowNanos = nanoSource.nanoTime();
		if (!group.started) {
			group.start(nowNanos, 0, this);
			return 0;
		}
		else {
			long nanosSinceStreamEpoch = nowNanos - epochNanoTime;
			return (long) (nanosToClock * nanosSinceStreamEpoch);
		}
	}

	@Override
	public synchronized long getFrameTimestamp(long reportedTimestamp) throws StreamSynchronizationLost,
			DiscardOutOfSequenceFrame {

		long nowNanos = nanoSource.nanoTime();
		if (!group.started)
			group.start(nowNanos, reportedTimestamp * 1000 / clock, this);
		// Each frame is expected at the epoch plus its reported time converted to nanoseconds; for
		// example, at a 90000 clock, timestamp 90000 corresponds to 1e9 ns.
		long expectedNanos = epochNanoTime + (long) (reportedTimestamp * clockToNanos);

		recordJitter(nowNanos, expectedNanos);
		return adjust(reportedTimestamp);
	}

	private void recordJitter(long nowNanos, long expectedNanos) {

		long discrepancy = nowNanos - expectedNanos;
		discrepancies[discrepancyCount++] = discrepancy;
		if (discrepancyCount == MAX_DISCREPANCY_SAMPLE_COUNT) {
			analyze(nowNanos);
			// The window restarts only after analysis, so analyze() always sees exactly 250
			// samples.
			discrepancyCount = 0;
		}
	}

	private long adjust(long timestamp) throws DiscardOutOfSequenceFrame {
		if (adjustmentPerFrame != 0) {
			adjustmentNanos += adjustmentPerFrame;
			// adjustmentNanos accumulates across frames, and the adjustment in clock units is
			// recomputed from that total so that rounding errors do not build up.
			adjustment = (long) (adjustmentNanos * nanosToClock);
		}
		long result = adjustment + timestamp;
		// Output timestamps must strictly increase; a frame that would move the timestamp
		// backward, or repeat it, is rejected.
		if (result <= lastReportedTimestamp)
			throw new DiscardOutOfSequenceFrame();
		lastReportedTimestamp = result;
		return result;
	}

	/**
	 * The discrepancies array contains a number of samples of discrepancy between reported stream
	 * time elapsed and actual nano time elapsed, in nanoseconds.
	 * <p>
	 * The smallest value in this array tells us the maximum extent to which the player stream thread was
	 * ahead of real time in the period during which the samples were taken, and the largest tells us the maximum
	 * extent to which the player stream thread was behind real time in that period (although this may include significant
	 * jitter caused by the occasional non-uniform work of the thread).
	 * <p>
	 * However we often want to ignore a discrepancy that is only small, or which is much smaller than the full jitter
	 * range because it spans a different number of syscall intervals (1 vs 2 or 2 vs 3, say).
	 * We also decide on <i>when</i> adjustments should be made based on the magnitude of the discrepancy, and so need the under and
	 * overrun values to distinguish those above an adjustment threshold.
	 * We also want a separate (presumed smaller) threshold for finer adjustments once an initial adjustment greater than the previous
	 * threshold has been made.
	 */
	private void analyze(long nowNanos) {
		assert discrepancyCount == MAX_DISCREPANCY_SAMPLE_COUNT;

		Arrays.sort(discrepancies);
		// Discrepancies are sorted ascending, so index 5 is the 6th smallest of 250 samples;
		// ignoring the five lowest keeps a few outliers from driving an early adjustment.
		long tooEarlyAmount = Math.max(0, -discrepancies[5]);
		long tooLateRaw = Math.max(0, discrepancies[5]);
		// Index 200 sits near the 80th percentile, so the spread from index 5 to 200 measures
		// jitter while excluding the slowest fifth of samples.
		long tooLateJitter = discrepancies[200] - discrepancies[5];
		// Only lateness beyond the observed jitter counts; for example, with a low sample of 8ms
		// and a spread of 6ms, the late amount is 2ms.
		long tooLateAmount = Math.max(0, tooLateRaw - tooLateJitter);

		long adjustAmount = 0;
		// The larger start threshold applies until a slew is in progress, after which finer 1ms
		// corrections are accepted.
		long adjustThreshold = adjustmentPerFrame == 0 ? startAdjustThresholdNanos : CONTINUE_ADJUST_THRESHOLD;
		// Being early takes priority over being late, so at most one direction is corrected per
		// analysis.
		if (tooEarlyAmount > adjustThreshold)
			adjustAmount = -tooEarlyAmount;
		else
		if (tooLateAmount > adjustThreshold)
			adjustAmount = tooLateAmount;

		adjustmentPerFrame = 0;
		if (adjustAmount != 0) {
			// Audio streams (minStepMs > 0) step the whole amount at once instead of slewing.
			if (minStepMs > 0) {
				LOG.info("%s: Stepping stream by %.3fms", name, adjustAmount / 1e6);
				adjustmentNanos += adjustAmount;
				epochNanoTime += adjustAmount;
			}
			else
			if (lastAdjustmentTime != 0) {
				double secsSinceLastAdjustment = (nowNanos - lastAdjustmentTime) * 1e-9;
				// The slew is scaled by elapsed time over 20s, capped at the full amount; for
				// example, 10s since the last analysis with a 4ms discrepancy gives 2ms.
				long adjustInNextWindowAmount =
						(long) (adjustAmount * Math.min(ADJUST_OVER_INTERVALS_SECS, secsSinceLastAdjustment) * (1 / ADJUST_OVER_INTERVALS_SECS));
				LOG.info("%s: Slewing stream clock by %.3f/%.3fms", name, adjustInNextWindowAmount / 1e6, adjustAmount / 1e6);
				// The slew is spread over the next 250 frames, which is one sample window; the
				// remainder after division is applied immediately so that the total is preserved.
				adjustmentPerFrame = adjustInNextWindowAmount / MAX_DISCREPANCY_SAMPLE_COUNT;
				adjustmentNanos += adjustInNextWindowAmount % MAX_DISCREPANCY_SAMPLE_COUNT;
				// The epoch moves by the full slew now, so subsequent discrepancy samples are
				// measured against the corrected clock.
				epochNanoTime += adjustInNextWindowAmount;
			}
			// When minStepMs > 0 this converts the step to clock units here, because adjust() only
			// recomputes the value while adjustmentPerFrame is nonzero.
			adjustment = (long) (adjustmentNanos * nanosToClock);
		}

		lastAdjustmentTime = nowNanos;
	}
}
