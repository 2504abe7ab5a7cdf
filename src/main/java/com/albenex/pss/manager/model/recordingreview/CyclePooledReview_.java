/*
 * Lists the mapped attributes of CyclePooledReview as static metamodel handles for type-safe
 * criteria queries, with string constants naming the same properties. The provider assigns the
 * handles at startup, and they stay null until it does.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.UUID;

@StaticMetamodel(CyclePooledReview.class)
public abstract class CyclePooledReview_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<CyclePooledReview, ReviewStatus> reviewStatus;
	public static volatile SingularAttribute<CyclePooledReview, UUID> recordingId;
	public static volatile SingularAttribute<CyclePooledReview, String> operatorUsername;
	public static volatile SingularAttribute<CyclePooledReview, String> reviewerUsername;
	public static volatile SingularAttribute<CyclePooledReview, ReviewGroupCycle> reviewGroupCycle;
	/**
	 * Keyed by CustomField with Variant values, matching the element collection on the entity, so
	 * a criteria join through it can filter answers by field.
	 */
	public static volatile MapAttribute<CyclePooledReview, CustomField, Variant> result;
	public static volatile EntityType<CyclePooledReview> class_;

	public static final String REVIEW_STATUS = "reviewStatus";
	public static final String RECORDING_ID = "recordingId";
	public static final String OPERATOR_USERNAME = "operatorUsername";
	public static final String REVIEWER_USERNAME = "reviewerUsername";
	public static final String REVIEW_GROUP_CYCLE = "reviewGroupCycle";
	public static final String RESULT = "result";

}
