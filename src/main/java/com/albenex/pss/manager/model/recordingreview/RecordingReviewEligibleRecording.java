/*
 * JPA entity that pairs an operator id and a recording UUID with a review cycle, plus a selected
 * flag. It is the owning side of the cycle's eligibleRecordings list. Its indexes cover lookups by
 * operator, by cycle and recording, and by cycle, selected flag and operator in that column order.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.database.hibernate.UuidUserType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.hibernate.annotations.Type;

@Entity
@Table(indexes = {
		@Index(name = "recording_review_eligible_recording_idx", columnList = "operator_id"),
		@Index(name = "recording_review_eligible_recording_cycle_idx", columnList = "review_cycle_id, recording_identifier"),
		@Index(name = "recording_review_eligible_recording_draw_idx", columnList = "review_cycle_id, selected, operator_id"),
})
public class RecordingReviewEligibleRecording extends SerializableHibernateEntity {

	private static final long serialVersionUID = -7773355983786397053L;

	// Primitive, so an unset operator id reads as 0.
	private long operatorId;
	private UUID recordingIdentifier;
	private RecordingReviewCycle reviewCycle;
	private boolean selected;

	@NotNull
	public long getOperatorId() {
		return operatorId;
	}

	public void setOperatorId(long operatorId) {
		this.operatorId = operatorId;
	}

	@NotNull
	@Type(UuidUserType.class)
	public UUID getRecordingIdentifier() {
		return recordingIdentifier;
	}

	public void setRecordingIdentifier(UUID recordingIdentifier) {
		this.recordingIdentifier = recordingIdentifier;
	}

	// Setting this writes review_cycle_id. No fetch type is given, so the JPA default for
	// ManyToOne applies, which is eager.
	@ManyToOne
	@JoinColumn(name = "review_cycle_id")
	public RecordingReviewCycle getReviewCycle() {
		return reviewCycle;
	}

	public void setReviewCycle(RecordingReviewCycle reviewCycle) {
		this.reviewCycle = reviewCycle;
	}

	// nullable = false makes the generated column NOT NULL; the primitive boolean defaults to
	// false.
	@NotNull
	@Column(nullable = false)
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
