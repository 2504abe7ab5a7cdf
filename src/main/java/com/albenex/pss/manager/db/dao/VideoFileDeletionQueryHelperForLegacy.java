/*
 * Produces an SQL expression string for a video's scheduled deletion time, registering its bound
 * values in params. It reads the last_incident and last_recording_incident aliases from the select
 * built for the deletion policy. With category protection on, it also reads category_calc from the
 * category join.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

class VideoFileDeletionQueryHelperForLegacy {
    static String legacy_deriveReturnedScheduledDeletionTime(
            long keepAfterValue,
            DaoUtil.ParamBuilder params,
            DeletionPolicy deletionPolicy,
            DaoSqlDialect dialect) {

        /*
           retentionTimestampByOffloadOrRecordingTimeBasis takes the later of the time the file is:
           a) downloaded plus the protection after offload or
           b) recorded plus the protection since recording.
           That is capped by the deletion request protection, and the result is never
           earlier than the protection after removal from an incident.
         */
        String retentionTimestampByOffloadOrRecordingTimeBasis = greaterOfStartAndDownload(keepAfterValue, params, deletionPolicy, dialect);


        // Deletion-request protection caps the offload or recording time, so a request can bring
        // deletion forward.
        String retentionTimestampByDeletionRequestBasis = dialect.addBasedOnUnitSize(
                "vid.deletion_request_time_stamp", deletionPolicy.getKeepForSecsAfterDeleteRequested(), params);

        // Recording-incident dates join the comparison only when recording footage is kept.
        // Otherwise the select emits them as nulls anyway.
        String retentionTimestampByIncidentOrRecordingBasis = dialect.addBasedOnUnitSize(
                deletionPolicy.getKeepRecordingFootage() ?
                        dialect.greatest(
                                "last_incident_deletion_date",
                                "last_incident_removal_date",
                                "last_recording_incident_deletion_date",
                                "last_recording_incident_removal_date")
                        :
                        dialect.greatest(
                                "last_incident_deletion_date",
                                "last_incident_removal_date"),
                deletionPolicy.getKeepForSecsAfterRemovedFromIncident(),
                params
        );

        // Example: offload basis day 40, request basis day 10, incident basis day 25 gives
        // least(40, 10) = 10, then greatest(10, 25) = 25.
        return dialect.greatest(
                dialect.least(retentionTimestampByOffloadOrRecordingTimeBasis, retentionTimestampByDeletionRequestBasis),
                retentionTimestampByIncidentOrRecordingBasis);
    }

    /**
     * The recording protection comes from the caller, but the offload protection is read from the
     * policy. With category protection, the category time competes in the same greatest(), and
     * that only works when the category join is present.
     */
    private static String greaterOfStartAndDownload(long recordProtection, DaoUtil.ParamBuilder params, DeletionPolicy deletionPolicy, DaoSqlDialect dialect) {
        String startTimeProtection = dialect.addBasedOnUnitSize("vid.start_time_stamp", recordProtection, params);
        String downloadTimeProtection = dialect.addBasedOnUnitSize("vid.download_time_stamp", deletionPolicy.getKeepForSecsAfterDownload(), params);

        if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
            return dialect.greatest("category_calc.category_deletion_time", startTimeProtection, downloadTimeProtection);
        }

        return dialect.greatest(startTimeProtection, downloadTimeProtection);
    }
}
