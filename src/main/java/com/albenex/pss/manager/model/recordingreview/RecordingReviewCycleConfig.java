/*
 * Serializable set of public fields that configure recording-review cycles, compared by value,
 * with a nested user type that binds the class to JsonUserType for persistence.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class RecordingReviewCycleConfig implements Serializable {

	private static final long serialVersionUID = 5558842454258301935L;

	/**
	 * Fields start at Java defaults: false, zero or null.
	 */
	public boolean isEnabled;
	public int userReviewTarget;
	public RecordingReviewCycleConfigAdto.CycleType cycleType;
	public Date cycleStartDate;
	public int startDayOfWeek;
	public int startDayOfMonth;
	public int cycleFrequency;
	public boolean enableMediaDuration;
	public Integer minRecordingDuration;
	public Integer maxRecordingDuration;
	public String advancedFilter;

	/**
	 * Compares all eleven fields; the nullable ones go through Objects.equals, so two nulls match,
	 * while a null advancedFilter and an empty one do not.
	 */
	@Override
	public boolean equals(Object o) {
		if(o instanceof RecordingReviewCycleConfig that) {
			return this.isEnabled == that.isEnabled &&
					this.userReviewTarget == that.userReviewTarget &&
					this.cycleType == that.cycleType &&
					Objects.equals(this.cycleStartDate, that.cycleStartDate) &&
					this.startDayOfWeek == that.startDayOfWeek &&
					this.startDayOfMonth == that.startDayOfMonth &&
					this.cycleFrequency == that.cycleFrequency &&
					this.enableMediaDuration == that.enableMediaDuration &&
					Objects.equals(this.minRecordingDuration, that.minRecordingDuration) &&
					Objects.equals(this.maxRecordingDuration, that.maxRecordingDuration) &&
					Objects.equals(this.advancedFilter, that.advancedFilter);
		}
		return false;
	}

	/**
	 * Hashes the same eleven fields that equals compares; any new field must go into both, so that
	 * equal configs keep hashing alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(
				this.isEnabled,
				this.userReviewTarget,
				this.cycleType,
				this.cycleStartDate,
				this.startDayOfWeek,
				this.startDayOfMonth,
				this.cycleFrequency,
				this.enableMediaDuration,
				this.minRecordingDuration,
				this.maxRecordingDuration,
				this.advancedFilter
		);
	}

	/**
	 * Passes the config class to the JsonUserType constructor, so this user type handles
	 * RecordingReviewCycleConfig values.
	 */
	public static class RecordingReviewCycleConfigUserType extends JsonUserType<RecordingReviewCycleConfig> {

		public RecordingReviewCycleConfigUserType() {
			super(RecordingReviewCycleConfig.class);
		}
	}
}
