/*
 * Combines the three expressions from VideoFileDeletionQueryHelperForRetentionTimestamp into one
 * scheduled deletion time for policies with individual constraints. The recording, offload and
 * category expression first passes through the deletion-request step. It is then joined with the
 * incident expression by taking the latest of whichever are non-empty.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;

import java.util.ArrayList;

/**
 * Derives the scheduled deletion time subquery when individual constraints
 * are configured, de-coupled from filters and joins
 */
class VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints {

    private final VideoFileDeletionQueryHelperForRetentionTimestamp timestampHelper;
    private final DaoSqlDialect dialect;

    VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints(
            VideoFileDeletionQueryHelperForRetentionTimestamp timestampHelper, DaoSqlDialect daoSqlDialect) {
        this.timestampHelper = timestampHelper;
        this.dialect = daoSqlDialect;
    }

    /**
     * Returned value is SQL fragment, which is added to select scheduled
     * deletion time as the part of the selection query
     */
    String deriveReturnedScheduledDeletionTimeWithIndividualConstraints(
            final long recordProtection,
            DaoUtil.ParamBuilder params,
            boolean isMediaUsingCategoryProtectionAutoDeletion) {

        // recordProtection comes from the caller. It is either the normal record delay or, for
        // bookmarked files, the longer of that and the bookmark delay.
        String retentionTimestampByOffloadOrRecordingTimeBasis
                = timestampHelper.formRetentionTimestampForRecordingOrOffloadProtections(recordProtection, params);

        String retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis
                = timestampHelper.updateTimestampPartToConsiderDeleteRequestTime(retentionTimestampByOffloadOrRecordingTimeBasis, params);

        String retentionTimestampByIncidentOrRecordingBasis
                = timestampHelper.retentionTimestampByIncidentOrRecordingBasis(params);

        // Throws IllegalStateException when every policy option that feeds these expressions is
        // off and category protection is not used.
        if (retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis.isBlank()
                && retentionTimestampByIncidentOrRecordingBasis.isBlank()
                && !isMediaUsingCategoryProtectionAutoDeletion) {
            throw new IllegalStateException("Unable to form SQL queries for calculating scheduled deletion time, "
                    + "both subqueries are blank and not using category based protection; "
                    + "this is likely a coding error");
        } else {
            // we know either subquery was added for returned timestamp value
            return formAndReturnFinalSqlForTimestamp(retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis, retentionTimestampByIncidentOrRecordingBasis);
        }

    }

    private String formAndReturnFinalSqlForTimestamp(String retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis,
            String retentionTimestampByIncidentOrRecordingBasis) {

        // Only non-blank parts are kept. Two parts become the dialect's greatest of both. One part
        // is returned in parentheses, so it can be placed safely after a THEN or ELSE.
        final ArrayList<String> arguments = new ArrayList<>();
        if (!retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis.isBlank()) {
            arguments.add(retentionTimestampByDeletionRequestOrOffloadOrRecordingBasis);
        }
        if (!retentionTimestampByIncidentOrRecordingBasis.isBlank()) {
            arguments.add(retentionTimestampByIncidentOrRecordingBasis);
        }

        return arguments.size() > 1
                ? dialect.greatest(arguments.toArray(String[]::new))
                : "(" + (arguments.stream().findFirst().orElse("")) + ")";
    }

}
