package com.albenex.pss.manager.model.vds;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A bandwidth rule's schedule: a list of windows, each on some days of the week between two
 * times of day, with the rate downloads are limited to. The first window that matches the time
 * and the download's priority applies. Stored as JSON in the bandwidth rule.
 */
public class VdsRateLimitProfile implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	/** One window of the schedule. */
	public static class Entry implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		/** The days the window applies on: bit n set for Calendar day n (Sunday = 1). */
		public int daysOfWeek;
		/** The first second of the day in the window. */
		public int startTime;
		/** The first second of the day after the window. */
		public int endTime;
		/** The rate limit in kbit/s; Integer.MAX_VALUE for no limit. */
		public int maxRateKpbs = Integer.MAX_VALUE;
		/** Downloads with a lower priority are not covered by the window. */
		public int minPriority;

		public Entry() {
		}

		@Override
		public Entry clone() {
			try {
				return (Entry) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Entry that && daysOfWeek == that.daysOfWeek && startTime == that.startTime
					&& endTime == that.endTime && maxRateKpbs == that.maxRateKpbs && minPriority == that.minPriority;
		}

		@Override
		public int hashCode() {
			return ((daysOfWeek * 31 + startTime) * 31 + endTime) * 31 + maxRateKpbs;
		}
	}

	/** The windows in the order they are tried; null or empty for no limit. */
	public Entry[] entries;

	public VdsRateLimitProfile() {
	}

	/** A deep copy: each entry is copied; a null entries array stays null. */
	@Override
	public VdsRateLimitProfile clone() {
		VdsRateLimitProfile copy = new VdsRateLimitProfile();
		if (entries != null) {
			copy.entries = new Entry[entries.length];
			for (int i = 0; i < entries.length; i++)
				copy.entries[i] = entries[i] == null ? null : entries[i].clone();
		}
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VdsRateLimitProfile that && Arrays.equals(entries, that.entries);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(entries);
	}
}
