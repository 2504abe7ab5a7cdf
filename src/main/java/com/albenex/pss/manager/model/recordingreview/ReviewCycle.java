/*
 * Persists a scheduled review period: its start, its end, its creation time and its status, plus
 * links to the group cycles created for it. The two-date constructor fills the creation time and
 * the NOT_STARTED status that the non-null mappings require. getHasBeenStarted derives its answer
 * from that status.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.Set;

@Entity @Table
public class ReviewCycle extends SerializableHibernateEntity {

	private static final long serialVersionUID = 3558804835484572750L;

	private Date scheduledStart;
	private Date scheduledEnd;
	private Date createdTimestamp;
	private CycleStatus cycleStatus;
	private Set<ReviewGroupCycle> reviewGroupCycles;

	/**
	 * JPA uses this constructor to build loaded rows, and it leaves every field null.
	 */
	public ReviewCycle() {}
	public ReviewCycle(Date cycleStartDate, Date cycleEndDate) {
		this.scheduledStart = cycleStartDate;
		this.scheduledEnd = cycleEndDate;
		this.createdTimestamp = DateUtil.getNow();
		this.cycleStatus = CycleStatus.NOT_STARTED;
	}

	@NotNull @Temporal(TemporalType.TIMESTAMP)
	public Date getScheduledStart() {
		return scheduledStart;
	}
	public void setScheduledStart(Date start) {
		this.scheduledStart = start;
	}

	@NotNull @Temporal(TemporalType.TIMESTAMP)
	public Date getScheduledEnd() {
		return scheduledEnd;
	}
	public void setScheduledEnd(Date end) {
		this.scheduledEnd = end;
	}

	@NotNull @Temporal(TemporalType.TIMESTAMP)
	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createdTimestamp) {
		this.createdTimestamp = createdTimestamp;
	}

	/**
	 * Stored by ordinal: NOT_STARTED is 0, STARTED is 1, COMPLETED is 2 and CANCELLED is 3, so
	 * reordering CycleStatus changes the meaning of stored rows.
	 */
	@NotNull @Enumerated(EnumType.ORDINAL) @Column(nullable = false)
	public CycleStatus getCycleStatus() {
		return this.cycleStatus;
	}

	public void setCycleStatus(CycleStatus cycleStatus) {
		this.cycleStatus = cycleStatus;
	}


	/**
	 * Inverse side: the link is written through ReviewGroupCycle.reviewCycle, so adding to this
	 * set alone stores nothing.
	 */
	@OneToMany(mappedBy="reviewCycle")
	public Set<ReviewGroupCycle> getReviewGroupCycles() {
		return reviewGroupCycles;
	}

	public void setReviewGroupCycles(Set<ReviewGroupCycle> reviewGroupCycles) {
		this.reviewGroupCycles = reviewGroupCycles;
	}

	/**
	 * True for every status past NOT_STARTED, including COMPLETED and CANCELLED. The switch has no
	 * default, so a new CycleStatus constant stops this from compiling until it is handled, and a
	 * null status throws NullPointerException.
	 */
	@Transient
	public boolean getHasBeenStarted() {
		return switch(this.cycleStatus) {
		case NOT_STARTED -> false;
		case STARTED, COMPLETED, CANCELLED -> true;
		};
	}

}
