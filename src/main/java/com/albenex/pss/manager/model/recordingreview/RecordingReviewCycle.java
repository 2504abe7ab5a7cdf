/*
 * JPA entity for one review cycle: a start and an end timestamp, a target count, a started flag,
 * and the eligible recordings that point back to it through their reviewCycle property. The table
 * index on start and end timestamps serves lookups by time range.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;

@Entity
@Table(indexes = {
		@Index(name = "recording_review_cycle_idx", columnList = "start_timestamp, end_timestamp"),
})
public class RecordingReviewCycle extends SerializableHibernateEntity {

	private static final long serialVersionUID = 6050091484317252680L;

	private Date startTimestamp;
	private Date endTimestamp;
	private int cycleTarget;
	private boolean hasBeenStarted;
	// The transient keyword makes Java serialization skip this field and leave it null after
	// deserialization; the JPA mapping comes from the getter, so the keyword does not affect
	// persistence.
	private transient List<RecordingReviewEligibleRecording> eligibleRecordings;

	public RecordingReviewCycle() {
	}

	public RecordingReviewCycle(Date startTimestamp, Date endTimestamp, int cycleTarget) {
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.cycleTarget = cycleTarget;
		this.hasBeenStarted = false;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getStartTimestamp() {
		return this.startTimestamp;
	}

	public void setStartTimestamp(Date startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getEndTimestamp() {
		return this.endTimestamp;
	}

	public void setEndTimestamp(Date endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	@NotNull
	public int getCycleTarget() {
		return cycleTarget;
	}

	public void setCycleTarget(int cycleTarget) {
		this.cycleTarget = cycleTarget;
	}

	// The getter name makes the persistent property hasBeenStarted, which matches the metamodel
	// constant.
	public boolean getHasBeenStarted() {
		return hasBeenStarted;
	}

	public void setHasBeenStarted(boolean hasBeenStarted) {
		this.hasBeenStarted = hasBeenStarted;
	}

	// Inverse side: the review_cycle_id column is written from each recording's reviewCycle, not
	// from this list.
	@OneToMany(mappedBy = "reviewCycle", fetch = FetchType.LAZY)
	public List<RecordingReviewEligibleRecording> getEligibleRecordings() { return eligibleRecordings; }

	public void setEligibleRecordings(List<RecordingReviewEligibleRecording> eligibleRecordings) {
		this.eligibleRecordings = eligibleRecordings;
	}

	@Override
	public String toString() {
		// Renders as "start -> end [id]", using the inherited id.
		return String.format("%s -> %s [%s]", startTimestamp, endTimestamp, id);
	}

}
