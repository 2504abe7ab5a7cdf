/*
 * Builds the scheduled_deletion_time select column of the video-file deletion query as one SQL
 * CASE expression. The CASE first yields null while a file must be kept, then handles bookmarked
 * files, then falls back to a time from either the individual-constraint helper or the legacy
 * helper. Force delete can then cap the result. It reads aggregate columns such as incident_count,
 * nvr_downloaded_count and last_incident_deletion_date, so the query's joins must be built from
 * the same DeletionPolicy.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.BookmarkPolicyMode;

/**
 * Determines SQL fragments for resolving either default scheduled deletion time
 * when manual deletion is on/off or when individual constraint protection is
 * on/off
 */
public class VideoFileDeletionQueryHelperForScheduledDeletion {

    private final DeletionPolicy deletionPolicy;
    private final DaoSqlDialect dialect;
    private final VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints scheduledDeletionTimeHelper;

    VideoFileDeletionQueryHelperForScheduledDeletion(DeletionPolicy deletionPolicy,
            DaoSqlDialect dialect,
            VideoFileDeletionQueryHelperForScheduledDeletionTimeWithIndividualConstraints scheduledDeletionTimeHelper) {

        this.deletionPolicy = deletionPolicy;
        this.dialect = dialect;
        this.scheduledDeletionTimeHelper = scheduledDeletionTimeHelper;
    }

    /**
     * Calculates scheduled deletion time column to be used in the resulting
     * selection query
     * <p>
     * When auto deletion is off, only deletion requests and incident
     * removal/deletion determine the scheduled deletion time
     */
    String calculateScheduledDeletionTimeColumn(DaoUtil.ParamBuilder params) {

        StringBuilder autoDeletionSql = new StringBuilder();

        // With auto deletion on, the result is null while an undeleted incident holds the file or
        // while fewer NVRs have downloaded it than exist. With 3 NVRs and 2 downloads, 2 < 3 keeps
        // the file. With no NVRs, 0 < 0 is false, so the file is not held. The export and
        // recording-incident tests extend the same WHEN only under the flags that add their joins.
        if (deletionPolicy.getAutoDeleteFootage()) {
            autoDeletionSql.append("""
                case
                    when incident_count > 0 or coalesce(nvr_downloaded_count,0) < (select count(*) from video_edge_nvr)
                """);
            if (deletionPolicy.getKeepNonExportedFootage()) {
                autoDeletionSql.append(" or auto_export_count is not null or export_recording_count is not null ");
            }
            if (deletionPolicy.getKeepRecordingFootage()) {
                autoDeletionSql.append(" or recording_incident_count > 0 ");
            }
            // The bookmark text is either a WHEN branch or empty. It must come after the keeping
            // branch and before ELSE, so that a held file stays null even when it is bookmarked.
            autoDeletionSql.append(" then null ")
                    .append(getBookmarkProtectionSqlAndAddParams(params))
                    .append(" else ")
                    .append(getSqlForDerivedDeletionTimeByPolicy(params))
                    .append(" end");
        } else {
            // Without auto deletion, a file that was never requested for deletion gets null. A
            // requested file gets the later of its request delay and its incident delay.
            autoDeletionSql.append("""
                case
                    when incident_count > 0 or coalesce(nvr_downloaded_count,0) < (select count(*) from video_edge_nvr) then null
                    when vid.deletion_request_time_stamp is null then null
                    else 
                """)
                    .append(buildAutoDeleteQueryManualAndIncidentPart(params))
                    .append(" end");
        }
       
        //if "force delete" is enabled, the earlier of forced deletion time and scheduled deletion time is used
        return addForceDeleteIfApplicable(params, autoDeletionSql)
                + " as scheduled_deletion_time ";
    }

    /**
     * First determines if individual constraints configured and derives
     * calculation based on that condition.
     */
    private String getSqlForDerivedDeletionTimeByPolicy(DaoUtil.ParamBuilder params) {
        // Both helpers receive the normal record delay here. The bookmark branch passes a longer
        // value instead.
        if (VideoFileDeletionQueryHelper.hasIndividualConstraintsConfigured(deletionPolicy)) {
            /*
            * new scheduled deletion time config
             */
            return scheduledDeletionTimeHelper
                    .deriveReturnedScheduledDeletionTimeWithIndividualConstraints(
                            deletionPolicy.getKeepForSecsAfterRecord(),
                            params, deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion());
        } else {
            /*
            * legacy scheduled deletion time config
             */
            return VideoFileDeletionQueryHelperForLegacy.legacy_deriveReturnedScheduledDeletionTime(deletionPolicy.getKeepForSecsAfterRecord(), 
                    params, deletionPolicy, dialect);
        }
    }

    /**
     * Derive scheduledDeletionTime adjusted for the number of protection
     * seconds for BOOKMARKED video files
     */
    private String getBookmarkProtectionSqlAndAddParams(DaoUtil.ParamBuilder params) {
        // bookmark_config must be a column of the surrounding query. The protection expression is
        // appended after this prefix.
        String bookmarkCaseByPolicy = "when bookmark_config is not null then "; //NOSONAR
        String calcSql;
        // Any mode other than the two handled adds no branch, so bookmarked files fall through to
        // ELSE like any other file.
        switch (BookmarkPolicyMode.forConfig(deletionPolicy)) {
            case noAutoDeletion:
                calcSql = bookmarkCaseByPolicy 
                            + buildAutoDeleteQueryManualAndIncidentPart(params);
                break;

            case keepForPeriod:
                // Bookmarked files never get less than the normal delay. For example, a 30-day
                // bookmark delay and a 7-day normal delay give 30 days.
                long recordProtection
                        = Long.max(deletionPolicy.getKeepBookmarkedForSecsAfterRecord(), deletionPolicy.getKeepForSecsAfterRecord());

                String sqlPartOfProtection;
                if (VideoFileDeletionQueryHelper.hasIndividualConstraintsConfigured(deletionPolicy)) {
                    sqlPartOfProtection = scheduledDeletionTimeHelper
                            .deriveReturnedScheduledDeletionTimeWithIndividualConstraints(recordProtection, params,
                            deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion());
                } else {
                    sqlPartOfProtection = VideoFileDeletionQueryHelperForLegacy.legacy_deriveReturnedScheduledDeletionTime(recordProtection, params, deletionPolicy, dialect);
                }

                calcSql = bookmarkCaseByPolicy
                        + sqlPartOfProtection;
                break;

            default:
                calcSql = "";
        }

        return calcSql;
    }

    /**
     * applies "force delete" logic into the resulting selection query
     */
    private String addForceDeleteIfApplicable(DaoUtil.ParamBuilder params, StringBuilder autoDeletionSql) {
        // Takes the earlier of the two times. For example, a scheduled time 90 days after
        // recording with force delete at 30 days gives 30 days.
        if (deletionPolicy.getForceDeleteFootage()) {
            return dialect.least(autoDeletionSql.toString(),
                    dialect.addBasedOnUnitSize("vid.start_time_stamp", deletionPolicy.getForceDeleteSecsAfterRecord(), params));
        } else {
            return autoDeletionSql.toString();
        }
    }

    /**
     * Some of existing branches have similar query for building auto deletion
     * part based on incident or/and manual deletion;
     * we extract this query common part in order to avoid query duplication in
     * the single class
     */
    private String buildAutoDeleteQueryManualAndIncidentPart(DaoUtil.ParamBuilder params) {
        // Returns the later of request time plus the request delay and the latest incident date
        // plus the removal delay. Example: a request on day 1 with 5 days' delay, and an incident
        // removal on day 3 with 10 days' delay, gives day 13.
        String timeStampName = deletionPolicy.getKeepRecordingFootage()
                ? dialect.greatest("last_incident_deletion_date",
                        "last_incident_removal_date",
                        "last_recording_incident_deletion_date",
                        "last_recording_incident_removal_date")
                : dialect.greatest("last_incident_deletion_date",
                        "last_incident_removal_date");
        return dialect.greatest(
                dialect.addBasedOnUnitSize("vid.deletion_request_time_stamp",
                        deletionPolicy.getKeepForSecsAfterDeleteRequested(),
                        params),
                dialect.addBasedOnUnitSize(timeStampName,
                        deletionPolicy.getKeepForSecsAfterRemovedFromIncident(),
                        params));
    }

}
