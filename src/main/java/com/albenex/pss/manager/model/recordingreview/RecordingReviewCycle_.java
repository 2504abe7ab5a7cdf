/*
 * Static JPA metamodel for RecordingReviewCycle; it extends the parent entity's metamodel, so
 * inherited attributes come from there. The provider fills the volatile fields, and the constants
 * repeat their names.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RecordingReviewCycle.class)
public abstract class RecordingReviewCycle_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<RecordingReviewCycle, Date> startTimestamp;
	public static volatile SingularAttribute<RecordingReviewCycle, Date> endTimestamp;
	public static volatile SingularAttribute<RecordingReviewCycle, Integer> cycleTarget;
	/**
	 * Named after the property that the getter getHasBeenStarted defines.
	 */
	public static volatile SingularAttribute<RecordingReviewCycle, Boolean> hasBeenStarted;

	public static volatile EntityType<RecordingReviewCycle> class_;

	/**
	 * Each constant equals its attribute's name, for use where an API takes the name as a string.
	 */
	public static final String START_TIMESTAMP = "startTimestamp";
	public static final String END_TIMESTAMP = "endTimestamp";
	public static final String CYCLE_TARGET = "cycleTarget";
	public static final String HAS_BEEN_STARTED = "hasBeenStarted";
}
