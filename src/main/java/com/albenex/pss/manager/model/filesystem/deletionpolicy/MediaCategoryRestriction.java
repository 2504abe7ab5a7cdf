package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.DurationSecondsJsonAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Duration;
import java.util.Objects;

/**
 * How long media with one value of the category field is kept, counted from when it was recorded
 * or from when it was offloaded. The period is stored in JSON as seconds.
 */
public class MediaCategoryRestriction implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What the retention period is counted from. */
	public enum RestrictionType {
		sinceRecorded("since it was recorded"),
		sinceOffload("since it was offloaded");

		private final String text;

		RestrictionType(String text) {
			this.text = text;
		}

		/** The words used for the type in policy summaries. */
		public String asString() {
			return text;
		}
	}

	@JsonAdapter(DurationSecondsJsonAdapter.class)
	public Duration retentionPeriod = Duration.ZERO;
	public RestrictionType restrictionType = RestrictionType.sinceRecorded;

	public MediaCategoryRestriction() {
	}

	public MediaCategoryRestriction(RestrictionType restrictionType, Duration retentionPeriod) {
		this.restrictionType = restrictionType;
		this.retentionPeriod = retentionPeriod;
	}

	public RestrictionType getRestrictionType() {
		return restrictionType == null ? RestrictionType.sinceRecorded : restrictionType;
	}

	/** The retention period when it counts from recording, otherwise null. */
	public Duration getRetainForSecsSinceRecorded() {
		return getRestrictionType() == RestrictionType.sinceRecorded ? retentionPeriod : null;
	}

	/** The retention period when it counts from offload, otherwise null. */
	public Duration getRetainForSecsSinceOffload() {
		return getRestrictionType() == RestrictionType.sinceOffload ? retentionPeriod : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MediaCategoryRestriction that && Objects.equals(retentionPeriod, that.retentionPeriod)
				&& getRestrictionType() == that.getRestrictionType();
	}

	@Override
	public int hashCode() {
		return Objects.hash(retentionPeriod, getRestrictionType());
	}

	@Override
	public String toString() {
		return "{" + retentionPeriod + " " + getRestrictionType() + "}";
	}
}
