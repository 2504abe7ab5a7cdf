/*
 * Assigns a user or group to a review goal and carries a deleted flag. Both references load
 * lazily. user_id is required while review_goal_id may be null, and this side writes the goal link
 * that ReviewGoal's collection reads.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity @Table
public class ReviewGroup extends SerializableHibernateEntity {

	private static final long serialVersionUID = 4565314779543491884L;
	private PssUserOrGroup user;
	private ReviewGoal reviewGoal;
	private boolean deleted;

	@ManyToOne(fetch=FetchType.LAZY) @JoinColumn(name="user_id", nullable = false)
	public PssUserOrGroup getUser() {
		return user;
	}

	public void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	@ManyToOne(fetch=FetchType.LAZY) @JoinColumn(name="review_goal_id")
	public ReviewGoal getReviewGoal() {
		return this.reviewGoal;
	}

	public void setReviewGoal(ReviewGoal reviewGoal) {
		this.reviewGoal = reviewGoal;
	}

	/**
	 * Only a stored flag: it does not detach the group from its goal.
	 */
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

}
