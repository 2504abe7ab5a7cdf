/*
 * A JPA static metamodel for RecordingReviewUserReviewCycle, used to build type-checked criteria
 * queries. The persistence provider assigns the volatile attribute fields when it starts up, so
 * they are null before then.
 */
package com.albenex.pss.manager.model.recordingreview;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(RecordingReviewUserReviewCycle.class)
public abstract class RecordingReviewUserReviewCycle_ {

    public static volatile SingularAttribute<RecordingReviewUserReviewCycle, PssUserOrGroup> user;
    public static volatile SingularAttribute<RecordingReviewUserReviewCycle, RecordingReviewCycle> recordingReviewCycle;
    public static volatile SingularAttribute<RecordingReviewUserReviewCycle, Date> lastModifiedTimestamp;
    public static volatile EntityType<RecordingReviewUserReviewCycle> class_;

    /**
     * The same property names as plain strings, for APIs that take a name instead of an attribute
     * object.
     */
    public static final String USER = "user";
    public static final String RECORDING_REVIEW_CYCLE = "recordingReviewCycle";
    public static final String LAST_MODIFIED_TIMESTAMP = "lastModifiedTimestamp";
}
