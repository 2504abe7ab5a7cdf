/*
 * Records one reviewer's assessment of one recording within a review group cycle: the status,
 * recording id, operator and reviewer usernames, the owning ReviewGroupCycle, the submission time
 * and a map of custom-field answers. The answers sit in a separate table keyed by custom field.
 * The same map is exposed through CustomFieldHolder, so generic custom-field code can read and
 * edit review results. The other holder methods return fixed values: no derived value, no deletion
 * stamp, no restriction and no owner.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

/**
 * The unique key allows at most one pooled review per recording in each group cycle, so inserting
 * a second one for the same pair fails on flush. The cycle-plus-reviewer index serves lookups of
 * one reviewer's reviews within a cycle.
 */
@Entity
@Table(
indexes={
		@Index(name = "cycle_pooled_review_recording_idx", columnList = "recording_id"),
		@Index(name = "cycle_pooled_review_operator_idx", columnList = "operator_username"),
		@Index(name = "cycle_pooled_review_cycle_reviewer_idx", columnList = "review_group_cycle_id, reviewer_username")},
uniqueConstraints={
		@UniqueConstraint(name="cycle_pooled_review_cycle_recording_key", columnNames = {"review_group_cycle_id", "recording_id"})}
)
public class CyclePooledReview extends SerializableHibernateEntity implements CustomFieldHolder {

	private static final long serialVersionUID = 5945001261728588554L;
	private ReviewStatus reviewStatus;
	private UUID recordingId;
	private String operatorUsername;
	private String reviewerUsername;
	private ReviewGroupCycle reviewGroupCycle;
	// Starts as an empty map so that a new review can take answers before it is saved; it becomes
	// null only if setResult is given null.
	private Map<CustomField, Variant> result = new HashMap<>();
	private Date submissionTime;

	// Stored by ordinal, so the order of the ReviewStatus constants is part of the stored data.
	@NotNull @Enumerated(EnumType.ORDINAL) @Column(nullable = false)
	public ReviewStatus getReviewStatus() {
		return reviewStatus;
	}

	public void setReviewStatus(ReviewStatus reviewStatus) {
		this.reviewStatus = reviewStatus;
	}

	@NotNull @Column(nullable = false)
	public UUID getRecordingId() {
		return recordingId;
	}

	public void setRecordingId(UUID recordingId) {
		this.recordingId = recordingId;
	}

	@NotNull @Column(nullable = false)
	public String getOperatorUsername() {
		return operatorUsername;
	}

	public void setOperatorUsername(String operatorUsername) {
		this.operatorUsername = operatorUsername;
	}

	@NotNull @Column(nullable = false)
	public String getReviewerUsername() {
		return reviewerUsername;
	}

	public void setReviewerUsername(String reviewerUsername) {
		this.reviewerUsername = reviewerUsername;
	}

	// Required and lazy: every review belongs to exactly one group cycle, and reading that cycle
	// may need an open session.
	@NotNull @ManyToOne(fetch=FetchType.LAZY) @JoinColumn(name="review_group_cycle_id", nullable = false, foreignKey = @ForeignKey(name = "cycle_pooled_review_review_group_cycle_id_fkey"))
	public ReviewGroupCycle getReviewGroupCycle() {
		return reviewGroupCycle;
	}

	public void setReviewGroupCycle(ReviewGroupCycle reviewGroupCycle) {
		this.reviewGroupCycle = reviewGroupCycle;
	}

	// Answers live in cycle_pooled_review_result as one row per custom field, keyed by the review
	// id and custom_field_id. BatchSize lets Hibernate initialise the answer maps of up to 64
	// reviews in one query.
	@ElementCollection(fetch=FetchType.LAZY)
	@JoinTable(
			name = "cycle_pooled_review_result",
			joinColumns=@JoinColumn(name="cycle_pooled_review_id", nullable=false))
	@MapKeyJoinColumn(name="custom_field_id")
	@BatchSize(size = 64)
	public Map<CustomField, Variant> getResult() {
		return result;
	}

	public void setResult(Map<CustomField, Variant> result) {
		this.result = result;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getSubmissionTime() {
		return submissionTime;
	}

	public void setSubmissionTime(Date submissionTime) {
		this.submissionTime = submissionTime;
	}

	// Returns the persisted result map itself, not a copy, so changes made through the
	// CustomFieldHolder view are saved with the review.
	@Override @Transient
	public Map<CustomField, Variant> getProperties() {
		return getResult();
	}

	@Override @Transient
	public Variant getDerivedValue(CustomField f) {
		return null;
	}

	@Override @Transient
	public Date getCfDeletionTimeStamp() {
		return null;
	}

	@Override @Transient
	public boolean isRestricted() {
		return false;
	}

	@Override @Transient
	public PssUserOrGroup getOwner() {
		return null;
	}

}
