/*
 * Static metamodel for ReviewGoal, giving criteria queries typed handles that the JPA provider
 * assigns at startup, plus string constants naming the same properties. target is declared as
 * Integer because metamodel type parameters cannot be primitive.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ReviewGoal.class)
public abstract class ReviewGoal_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<ReviewGoal, String> name;
	public static volatile SingularAttribute<ReviewGoal, Integer> target;
	public static volatile SingularAttribute<ReviewGoal, Boolean> deleted;
	public static volatile SetAttribute<ReviewGoal, ReviewGroup> reviewGroups;

	public static final String NAME = "name";
	public static final String TARGET = "target";
	public static final String REVIEW_GROUPS = "reviewGroups";
	public static final String DELETED = "deleted";

}
