package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.DurationSecondsJsonAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Duration;
import java.util.Objects;

/**
 * How long an incident is kept, and what the period is counted from: its creation, its last
 * update, or the start of the earliest or latest media in it. The period is stored in JSON as
 * seconds.
 */
public class IncidentDeleteRestriction implements Serializable {
	private static final long serialVersionUID = 1L;

	/** What the retention period is counted from. */
	public enum RestrictionType {
		sinceIncidentCreated("since the incident was created"),
		sinceIncidentUpdated("since the incident was last updated"),
		sinceEarliestIncidentMediaStart("since the earliest media in the incident started"),
		sinceLatestIncidentMediaStart("since the latest media in the incident started");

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
	public RestrictionType restrictionType = RestrictionType.sinceIncidentCreated;

	public IncidentDeleteRestriction() {
	}

	public IncidentDeleteRestriction(RestrictionType restrictionType, Duration retentionPeriod) {
		this.restrictionType = restrictionType;
		this.retentionPeriod = retentionPeriod;
	}

	public RestrictionType getRestrictionType() {
		return restrictionType == null ? RestrictionType.sinceIncidentCreated : restrictionType;
	}

	public Duration getRetentionPeriod() {
		return retentionPeriod;
	}

	/** The retention period when it counts from creation, otherwise null. */
	public Duration getRetainSinceIncidentCreated() {
		return periodIf(RestrictionType.sinceIncidentCreated);
	}

	/** The retention period when it counts from the last update, otherwise null. */
	public Duration getRetainSinceIncidentLastUpdated() {
		return periodIf(RestrictionType.sinceIncidentUpdated);
	}

	/** The retention period when it counts from the earliest media start, otherwise null. */
	public Duration getRetainSinceIncidentEarliestStartTimeOfMediaInIncident() {
		return periodIf(RestrictionType.sinceEarliestIncidentMediaStart);
	}

	/** The retention period when it counts from the latest media start, otherwise null. */
	public Duration getRetainSinceIncidentLatestStartTimeOfMediaInIncident() {
		return periodIf(RestrictionType.sinceLatestIncidentMediaStart);
	}

	private Duration periodIf(RestrictionType type) {
		return getRestrictionType() == type ? retentionPeriod : null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IncidentDeleteRestriction that && Objects.equals(retentionPeriod, that.retentionPeriod)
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
