/*
 * JPA static metamodel for ReviewGroup, exposing its user, goal and deleted flag as typed
 * attributes for criteria queries, plus matching string property names.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReviewGroup.class)
public abstract class ReviewGroup_ extends SerializableHibernateEntity_
{
   public static volatile SingularAttribute<ReviewGroup, PssUserOrGroup> user;
   public static volatile SingularAttribute<ReviewGroup, ReviewGoal>     reviewGoal;
   public static volatile SingularAttribute<ReviewGroup, Boolean>        deleted;

   /**
    * The constant is named REVIEW_USER, but its value is the plain attribute name "user".
    */
   public static final String REVIEW_USER  = "user";
   public static final String REVIEW_GOAL  = "reviewGoal";
   public static final String DELETED      = "deleted";

}
