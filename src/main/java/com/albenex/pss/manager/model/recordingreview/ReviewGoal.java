/*
 * Persists a named review goal with a numeric target, a deleted flag and the review groups
 * assigned to it.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.util.Set;

@Entity @Table
public class ReviewGoal extends SerializableHibernateEntity {

	private static final long serialVersionUID = 8310063620854604038L;
	private String name;
	private int target;
	private boolean deleted;
	private Set<ReviewGroup> reviewGroups;

	@NotNull
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public int getTarget() {
		return target;
	}
	public void setTarget(int target) {
		this.target = target;
	}

	/**
	 * Every operation cascades to the groups, and a group removed from this set is deleted. This
	 * side never writes review_goal_id because the column is marked non-insertable and
	 * non-updatable, so ReviewGroup.setReviewGoal must be called for a link to be stored.
	 */
	@OneToMany(fetch=FetchType.LAZY, cascade=CascadeType.ALL, orphanRemoval=true) @JoinColumn(name="review_goal_id", nullable = false, insertable=false, updatable=false)
	public Set<ReviewGroup> getReviewGroups() {
		return this.reviewGroups;
	}

	public void setReviewGroups(Set<ReviewGroup> reviewGroups) {
		this.reviewGroups = reviewGroups;
	}

	/**
	 * Only a stored flag: setting it removes neither the row nor its groups.
	 */
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

}
