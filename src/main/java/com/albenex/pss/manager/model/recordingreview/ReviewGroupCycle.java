/*
 * Ties one review group and one goal to one review cycle, and collects the pooled reviews made
 * under that combination. The unique key allows a single row per group, cycle and goal. The index
 * on review_cycle_id serves lookups of all group cycles in a cycle. The three references are
 * required and use JPA's default eager fetch for many-to-one, so loading a group cycle also loads
 * its group, cycle and goal.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Set;

@Entity @Table(
indexes={
    @Index(name = "review_group_cycle_cycle_idx", columnList = "review_cycle_id")
},
uniqueConstraints={
	@UniqueConstraint(name = "review_group_cycle_group_cycle_goal_key", columnNames = {"review_group_id","review_cycle_id", "review_goal_id"})
})
public class ReviewGroupCycle extends SerializableHibernateEntity {

	private static final long serialVersionUID = 246765931135261411L;
	private ReviewGroup reviewGroup;
	private ReviewCycle reviewCycle;
	private ReviewGoal reviewGoal;
	private Set<CyclePooledReview> pooledReviews;

	public ReviewGroupCycle() {}
	// The arguments come in the order goal, group, cycle, and the pooled review set stays null
	// until it is loaded or assigned.
	public ReviewGroupCycle(ReviewGoal reviewGoal, ReviewGroup reviewGroup, ReviewCycle reviewCycle) {
		this.reviewGoal = reviewGoal;
		this.reviewGroup = reviewGroup;
		this.reviewCycle = reviewCycle;
	}

	@ManyToOne
	@JoinColumn(name="review_group_id", foreignKey = @ForeignKey(name = "review_group_cycle_review_group_id_fkey"), nullable = false)
	public ReviewGroup getReviewGroup() {
		return reviewGroup;
	}
	public void setReviewGroup(ReviewGroup reviewGroup) {
		this.reviewGroup = reviewGroup;
	}

	@ManyToOne
	@JoinColumn(name="review_cycle_id", foreignKey = @ForeignKey(name = "review_group_cycle_review_cycle_id_fkey"), nullable = false)
	public ReviewCycle getReviewCycle() {
		return reviewCycle;
	}
	public void setReviewCycle(ReviewCycle reviewCycle) {
		this.reviewCycle = reviewCycle;
	}

	@ManyToOne
	@JoinColumn(name="review_goal_id", foreignKey = @ForeignKey(name = "review_group_cycle_review_goal_id_fkey"), nullable = false)
	public ReviewGoal getReviewGoal() {
		return reviewGoal;
	}
	public void setReviewGoal(ReviewGoal reviewGoal) {
		this.reviewGoal = reviewGoal;
	}

	// Inverse side owned by CyclePooledReview.reviewGroupCycle and loaded lazily, so adding a
	// review to this set does not store its link.
	@OneToMany(mappedBy="reviewGroupCycle", fetch=FetchType.LAZY)
	public Set<CyclePooledReview> getPooledReviews() {
		return this.pooledReviews;
	}
	public void setPooledReviews(Set<CyclePooledReview> pooledReviews) {
		this.pooledReviews = pooledReviews;
	}
}
