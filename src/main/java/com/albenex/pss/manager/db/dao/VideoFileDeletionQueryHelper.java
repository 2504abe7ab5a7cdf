/*
 * Assembles the SQL select that scores live video files against a deletion policy. The main
 * constructor wires the helpers in dependency order: the retention-timestamp helper feeds the
 * scheduled-deletion-time helper, which feeds the scheduled-deletion helper, while the category
 * helper stands alone. Policy flags decide which columns get real values. Switched-off features
 * still emit the same column names, as zeros or nulls, so the shape of the result set never
 * changes. Select text goes into the builder's query buffer and the where clause into its separate
 * queryConditions buffer, with every bound value registered in the shared ParamBuilder.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.Collection;

import org.hibernate.type.StandardBasicTypes;

class VideoFileDeletionQueryHelper {
    private final DeletionPolicy deletionPolicy;
    private final VideoFileDeletionQueryHelperForRetentionTimestamp timestampHelper;
    private final VideoFileDeletionQueryHelperForScheduledDeletion scheduledDeletionHelper;
    private final VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints scheduledDeletionTimeHelper;
    private final VideoFileDeletionQueryHelperForCategories categoryHelper;

    /**
     * Construction order matters: each helper is passed into the next, so timestampHelper must
     * exist before scheduledDeletionTimeHelper, and that one before scheduledDeletionHelper.
     */
    VideoFileDeletionQueryHelper(DeletionPolicy deletionPolicy, DaoSqlDialect dialect) {
        this.deletionPolicy = deletionPolicy;
        timestampHelper = new VideoFileDeletionQueryHelperForRetentionTimestamp(dialect, deletionPolicy);
        scheduledDeletionTimeHelper = new VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints(timestampHelper, dialect);
        scheduledDeletionHelper = new VideoFileDeletionQueryHelperForScheduledDeletion(deletionPolicy, dialect, scheduledDeletionTimeHelper);
        categoryHelper = new VideoFileDeletionQueryHelperForCategories(deletionPolicy, dialect);
    }

    /**
     * Takes every helper ready-made instead of building them from a dialect, so the collaborators
     * can be swapped as a unit.
     */
    VideoFileDeletionQueryHelper(
            DeletionPolicy deletionPolicy,
            VideoFileDeletionQueryHelperForRetentionTimestamp timestampHelper,
            VideoFileDeletionQueryHelperForScheduledDeletion scheduledDeletionHelper,
            VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints scheduledDeletionTimeHelper,
            VideoFileDeletionQueryHelperForCategories categoryHelper) {
        this.deletionPolicy = deletionPolicy;
        this.timestampHelper = timestampHelper;
        this.scheduledDeletionHelper = scheduledDeletionHelper;
        this.categoryHelper = categoryHelper;
        this.scheduledDeletionTimeHelper = scheduledDeletionTimeHelper;
    }

    /**
     * Returns a QueryBuilder that aliases video_file as vid. Placeholders are added to params in
     * the order the SQL text is appended.
     */
    DaoUtil.QueryBuilder buildQueryForDeletionPolicy(Long videoId, Collection<Long> ignoredVideoIds, DaoUtil.ParamBuilder params) {
        DaoUtil.QueryBuilder qb = new DaoUtil.QueryBuilder("vid", null, null, params);

        StringBuilder sql = qb.query;

        // unacknowledged_in_nvr_count is the total NVR count minus this file's download count,
        // e.g. 3 NVRs with one download gives 2.
        sql.append(
                """
                             select
                                vid.*,
                                coalesce(incident_count, 0) as live_incident_count,
                                last_incident_deletion_date,
                                last_incident_removal_date,
                                ((select count(*) from video_edge_nvr) - coalesce(nvr_downloaded_count,0)) as unacknowledged_in_nvr_count,
                        """
        );

        // Export counts only matter when footage is auto-deleted and non-exported footage is kept;
        // otherwise the column is a constant 0, so it still exists.
        if (deletionPolicy.getAutoDeleteFootage() && deletionPolicy.getKeepNonExportedFootage()) {
            sql.append("( coalesce(auto_export_count,0) + coalesce(export_recording_count, 0) ) as auto_export_count, ");
        } else {
            sql.append("0 as auto_export_count, ");
        }

        // When recording footage is not kept, the recording-incident columns become 0 and nulls,
        // so later greatest() expressions see no recording dates.
        if (deletionPolicy.getKeepRecordingFootage()) {
            sql.append("coalesce(recording_incident_count, 0) as live_recording_incident_count, ")
                    .append("last_recording_incident_deletion_date, ")
                    .append("last_recording_incident_removal_date, ");
        }
        else {
            sql.append("0 as live_recording_incident_count, ")
                    .append("null as last_recording_incident_deletion_date, ")
                    .append("null as last_recording_incident_removal_date, ");
        }

        // The scheduled deletion column comes last in the select list, and the optional category
        // join follows "from video_file vid" so it can refer to vid.
        sql
                .append(scheduledDeletionHelper.calculateScheduledDeletionTimeColumn(params))
                .append("from video_file vid ")
                .append(categoryHelper.insertCategoryCustomFieldColumnIfRequired(params));

        // Conditions go into their own buffer rather than the select text, so the caller decides
        // where the where clause lands.
        qb.queryConditions.append(calculateQueryConditionsAndUpdateParams(videoId, ignoredVideoIds, params));

        return qb;
    }

    /**
     * Always excludes soft-deleted videos. Given a videoId, it returns early, so neither the
     * ignored list nor the file-space rule applies to a single-video query.
     */
    private static String calculateQueryConditionsAndUpdateParams(Long videoId, Collection<Long> ignoredVideoIds, DaoUtil.ParamBuilder params) {
        StringBuilder queryConditions = new StringBuilder();
        queryConditions.append("where vid.deletion_time_stamp is null ");

        if (videoId != null) {
            queryConditions.append("and vid.id = " + params.addParam(videoId.longValue()) + " ");
            return queryConditions.toString();
        }

        // A null or empty ignore list adds nothing, which avoids an empty "not in ()".
        if (ignoredVideoIds != null && !ignoredVideoIds.isEmpty()) {
            queryConditions.append(
                    "and vid.id not in ("
                            + params.addParam(ignoredVideoIds, StandardBasicTypes.LONG)
                            + ") "
            );
        }

        // Keeps files with neither file space nor site, or whose file space is not deleted. A file
        // with a site but a null file space matches neither branch and is excluded.
        queryConditions
                .append(
                        "and ((vid.file_space_id is null and vid.site_id is null) or vid.file_space_id in (" +
                                "select fs.id from file_space fs " +
                                "where fs.deletion_time_stamp is null))"
                );

        return queryConditions.toString();
    }

    /**
     * True when any one of the five per-file constraints is switched on in the policy.
     */
    static boolean hasIndividualConstraintsConfigured(DeletionPolicy deletionPolicy) {
        return deletionPolicy.getAutoDeleteRecordingDate() ||
                deletionPolicy.getAutoDeleteOffloadDate() ||
                deletionPolicy.getAutoDeleteFootageRemovedFromIncident() ||
                deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() ||
                deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion();
    }
}
