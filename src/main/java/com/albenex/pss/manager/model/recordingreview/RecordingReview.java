/*
 * JPA entity for one review of a recording, identified by UUID, within a user review cycle. It
 * carries a state that starts as PENDING, a last-modified timestamp, and a result map from custom
 * field to value. As a CustomFieldHolder it exposes that map as its properties and gives fixed
 * answers to the derived-value, deletion, restriction and owner queries. The mapping annotations
 * sit on the getters, so the provider reads and writes through the getter and setter pairs.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(indexes = {
		@Index(name = "recording_review_user_review_cycle_id_idx", columnList = "recording_review_user_review_cycle_id"),
		@Index(name = "recording_review_recording_identifier_idx", columnList = "recording_identifier")
})
public class RecordingReview extends SerializableHibernateEntity implements CustomFieldHolder {

	private static final long serialVersionUID = -597970979735806931L;

	private RecordingReviewUserReviewCycle recordingReviewUserReviewCycle;
	private UUID recordingIdentifier;
    private RecordingReviewState state = RecordingReviewState.PENDING;
	private Date lastModifiedTimestamp;
	// Starts as an empty HashMap, so a new review never has a null result; on load the provider
	// may replace it through setResult.
	private Map<CustomField, Variant> result = new HashMap<>();

	// No-argument constructor used by the JPA provider when it builds instances from rows.
	public RecordingReview() {
	}

	public RecordingReview(RecordingReviewUserReviewCycle recordingReviewUserReviewCycle) {
		this.recordingReviewUserReviewCycle = recordingReviewUserReviewCycle;
	}

	// Lazy: the cycle is loaded on first access, which needs an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "recording_review_user_review_cycle_id")
	public RecordingReviewUserReviewCycle getRecordingReviewUserReviewCycle() {
		return recordingReviewUserReviewCycle;
	}

	public void setRecordingReviewUserReviewCycle(RecordingReviewUserReviewCycle recordingReviewUserReviewCycle) {
		this.recordingReviewUserReviewCycle = recordingReviewUserReviewCycle;
	}

	@NotNull
	public UUID getRecordingIdentifier() {
		return recordingIdentifier;
	}

	public void setRecordingIdentifier(UUID recordingIdentifier) {
		this.recordingIdentifier = recordingIdentifier;
	}

	@NotNull
	public RecordingReviewState getState() {
		return state;
	}

	public void setState(RecordingReviewState state) {
		this.state = state;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	public void setLastModifiedTimestamp(Date lastModifiedTimestamp) {
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	// Rows live in recording_review_result, keyed by recording_review_id and custom_field_id;
	// BatchSize lets the results of up to 64 reviews load in one query.
	@ElementCollection(fetch = FetchType.LAZY)
	@JoinTable(name = "recording_review_result", joinColumns = @JoinColumn(name = "recording_review_id", nullable = false))
	@MapKeyJoinColumn(name = "custom_field_id")
	@BatchSize(size = 64)
	public Map<CustomField, Variant> getResult() {
		return result;
	}

	public void setResult(Map<CustomField, Variant> result) {
		this.result = result;
	}

	@Override
	@Transient
	public Map<CustomField, Variant> getProperties() {
		// Returns the same map instance as getResult, so edits made through either change the
		// mapped result.
		return getResult();
	}

	// These holder methods are Transient, so none is mapped to a column; together they report no
	// derived value, no deletion time, no restriction and no owner.
	@Override
	@Transient
	public Variant getDerivedValue(CustomField f) {
		return null;
	}

	@Override
	@Transient
	public Date getCfDeletionTimeStamp() {
		return null;
	}

	@Override
	@Transient
	public boolean isRestricted() {
		return false;
	}

	@Override
	@Transient
	public PssUserOrGroup getOwner() {
		return null;
	}
}
