/*
 * Static metamodel for ReviewCycle: typed attribute handles that the JPA provider fills at
 * startup, and string constants with the same property names, so queries over cycles need not
 * spell property names by hand. reviewGroupCycles is a SetAttribute, so criteria queries can join
 * from a cycle to its group cycles.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(ReviewCycle.class)
public abstract class ReviewCycle_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<ReviewCycle, Date> scheduledStart;
	public static volatile SingularAttribute<ReviewCycle, Date> scheduledEnd;
	public static volatile SingularAttribute<ReviewCycle, Date> createdTimestamp;
	public static volatile SingularAttribute<ReviewCycle, CycleStatus> cycleStatus;
	public static volatile SetAttribute<ReviewCycle, ReviewGroupCycle> reviewGroupCycles;
	public static volatile EntityType<ReviewCycle> class_;

	public static final String SCHEDULED_START = "scheduledStart";
	public static final String SCHEDULED_END = "scheduledEnd";
	public static final String CREATED_TIMESTAMP = "createdTimestamp";
	public static final String CYCLE_STATUS = "cycleStatus";
	public static final String REVIEW_GROUP_CYCLES = "reviewGroupCycles";

}
