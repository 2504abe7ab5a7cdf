/*
 * JPA static metamodel for ReviewGroupCycle, giving type-safe attributes for criteria queries over
 * the link between a review group, a review cycle, a goal and the pooled reviews. The JPA provider
 * fills in the volatile fields at startup.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReviewGroupCycle.class)
public abstract class ReviewGroupCycle_ extends SerializableHibernateEntity_
{
   public static volatile SingularAttribute<ReviewGroupCycle, ReviewGroup> reviewGroup;
   public static volatile SingularAttribute<ReviewGroupCycle, ReviewCycle> reviewCycle;
   public static volatile SingularAttribute<ReviewGroupCycle, ReviewGoal> reviewGoal;
   public static volatile SetAttribute<ReviewGroupCycle, CyclePooledReview> pooledReviews;
   public static volatile EntityType<ReviewGroupCycle> class_;

   /**
    * These string names match the attribute fields above, for queries built from property names
    * rather than metamodel attributes.
    */
   public static final String REVIEW_GROUP = "reviewGroup";
   public static final String REVIEW_CYCLE = "reviewCycle";
   public static final String REVIEW_GOAL = "reviewGoal";
   public static final String POOLED_REVIEWS = "pooledReviews";
}
