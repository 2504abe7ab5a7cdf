/*
 * A JPA static metamodel for RecordingReview. It lets criteria queries refer to the review's user
 * cycle, recording identifier, state, timestamp and result map without spelling property names.
 * Extending the base entity metamodel keeps inherited attributes reachable through this class, and
 * the provider fills every volatile field at startup.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewState;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;
import java.util.UUID;

@StaticMetamodel(RecordingReview.class)
public abstract class RecordingReview_ extends SerializableHibernateEntity_ {

    /**
     * Path to the user-and-cycle pair a review belongs to, for joins into
     * RecordingReviewUserReviewCycle.
     */
    public static volatile SingularAttribute<RecordingReview, RecordingReviewUserReviewCycle> recordingReviewUserReviewCycle;
    public static volatile SingularAttribute<RecordingReview, UUID> recordingIdentifier;
    public static volatile SingularAttribute<RecordingReview, RecordingReviewState> state;
    public static volatile SingularAttribute<RecordingReview, Date> lastModifiedTimestamp;
    /**
     * The result is a map from custom field to value, so queries can join it and filter on either
     * the key or the value.
     */
    public static volatile MapAttribute<RecordingReview, CustomField, Variant> result;
    public static volatile EntityType<RecordingReview> class_;

    /**
     * String names that must match the entity's property names exactly, or name-based lookups
     * fail.
     */
    public static final String RECORDING_REVIEW_USER_REVIEW_CYCLE = "recordingReviewUserReviewCycle";
    public static final String RECORDING_IDENTIFIER = "recordingIdentifier";
    public static final String STATE = "state";
    public static final String LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";
    public static final String RESULT = "result";
}
