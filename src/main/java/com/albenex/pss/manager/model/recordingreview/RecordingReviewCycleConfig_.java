/*
 * Static JPA metamodel for RecordingReviewCycleConfig. The JPA provider fills the volatile
 * attribute fields when it processes the referenced type, and they stay null otherwise; the string
 * constants give the same attribute names to APIs that take a name. These names must match the
 * public fields of RecordingReviewCycleConfig, so renaming a field means updating both its
 * attribute and its constant.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleConfigAdto;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RecordingReviewCycleConfig.class)
public abstract class RecordingReviewCycleConfig_ {

	/**
	 * Primitive fields appear here with wrapper types, because the SingularAttribute type
	 * parameter must be a reference type.
	 */
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Boolean> isEnabled;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> userReviewTarget;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, RecordingReviewCycleConfigAdto.CycleType> cycleType;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Date> cycleStartDate;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> startDayOfWeek;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> startDayOfMonth;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> cycleFrequency;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Boolean> enableMediaDuration;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> minRecordingDuration;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, Integer> maxRecordingDuration;
	public static volatile SingularAttribute<RecordingReviewCycleConfig, String> advancedFilter;

	/**
	 * Describes the type as a whole; like the attributes, it is null until the provider fills it.
	 */
	public static volatile EntityType<RecordingReviewCycleConfig> class_;

	/**
	 * Each constant equals its attribute's name; for example, root.get(CYCLE_TYPE) names the
	 * cycleType attribute.
	 */
	public static final String IS_ENABLED = "isEnabled";
	public static final String USER_REVIEW_TARGET = "userReviewTarget";
	public static final String CYCLE_TYPE = "cycleType";
	public static final String CYCLE_START_DATE = "cycleStartDate";
	public static final String START_DAY_OF_WEEK = "startDayOfWeek";
	public static final String START_DAY_OF_MONTH = "startDayOfMonth";
	public static final String CYCLE_FREQUENCY = "cycleFrequency";
	public static final String ENABLE_MEDIA_DURATION = "enableMediaDuration";
	public static final String MIN_RECORDING_DURATION = "minRecordingDuration";
	public static final String MAX_RECORDING_DURATION = "maxRecordingDuration";
	public static final String ADVANCED_FILTER = "advancedFilter";
}
