/*
 * Builds SQL timestamp expressions that give when a video file's retention ends under a
 * DeletionPolicy. One expression comes from the recording, offload and category protections. A
 * second lets a deletion request replace that value. A third comes from incident removal or
 * deletion. Each returns an empty string when its policy options are off, and the caller combines
 * the non-empty ones. Every delay is added through dialect.addBasedOnUnitSize with the caller's
 * params builder.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.LinkedList;

/**
 * Determines SQL fragments for resolving timestamp value according to the
 * configured policy, so we can determine actual retention timestamp for the
 * video file depending on the combination of recording time stamp + offload
 * time stamp + deletion request timestamp + categories
 */
class VideoFileDeletionQueryHelperForRetentionTimestamp {

    private final DaoSqlDialect dialect;
    private final DeletionPolicy deletionPolicy;

    VideoFileDeletionQueryHelperForRetentionTimestamp(DaoSqlDialect dialect, DeletionPolicy policy) {
        this.dialect = dialect;
        this.deletionPolicy = policy;
    }

    /**
     * retentionTimestampByOffloadOrRecordingTimeBasis expression
     * determines per-video-file retention time stamp, which can be: - recording
     * time stamp + auto-delete recording delay - offload time stamp +
     * auto-delete offload delay - category protection timestamp, which is a
     * result of a previous query - whichever is latest, if several of these
     * apply; empty if none applies
     */
    String formRetentionTimestampForRecordingOrOffloadProtections(long recordProtection, DaoUtil.ParamBuilder params) {
        // Collects one expression per enabled protection. A single expression is returned as it
        // is, several are wrapped in the dialect's greatest, and none gives an empty string. For
        // example, with the recording and offload flags on, the result is greatest of start plus
        // recordProtection and download time plus the offload delay.
        final LinkedList<String> listOfArgs = new LinkedList<>();
        if (deletionPolicy.getAutoDeleteRecordingDate()) {
            listOfArgs.add(dialect.addBasedOnUnitSize("vid.start_time_stamp", recordProtection, params));
        }
        if (deletionPolicy.getAutoDeleteOffloadDate()) {
            listOfArgs.add(dialect.addBasedOnUnitSize("vid.download_time_stamp", deletionPolicy.getKeepForSecsAfterDownload(), params));
        }
        if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
            // This column is read from whatever the surrounding query names category_calc.
            listOfArgs.add("category_calc.category_deletion_time");
        }
        return listOfArgs.size() > 1
                ? dialect.greatest(listOfArgs.toArray(String[]::new))
                : listOfArgs.stream().findFirst().orElse("");
    }

    /**
     * If "deletion request" should consider retention like offloaded or
     * category protections, then we want to update timestamp part to consider
     * deletion request time
     */
    String updateTimestampPartToConsiderDeleteRequestTime(String retentionTimestampByOffloadOrRecordingTimeBasis, DaoUtil.ParamBuilder params) {
        String retentionFinal;

        // When protection after a deletion request is on and a base expression exists, a requested
        // file uses request time plus the request delay, and any other file keeps the base. With
        // no base, every file uses request time plus delay. With the protection off, the base is
        // returned as it is, which may be empty.
        if (deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() && !retentionTimestampByOffloadOrRecordingTimeBasis.isBlank()) {
            retentionFinal = "( case when vid.deletion_request_time_stamp is not null then "
                    + dialect.addBasedOnUnitSize("vid.deletion_request_time_stamp", deletionPolicy.getKeepForSecsAfterDeleteRequested(), params)
                    + " else "
                    + retentionTimestampByOffloadOrRecordingTimeBasis
                    + " end ) ";
        } else if (deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest() && retentionTimestampByOffloadOrRecordingTimeBasis.isBlank()) {
            retentionFinal = dialect.addBasedOnUnitSize("vid.deletion_request_time_stamp", deletionPolicy.getKeepForSecsAfterDeleteRequested(), params);
        } else {
            retentionFinal = retentionTimestampByOffloadOrRecordingTimeBasis.isBlank()
                    ? ""
                    : retentionTimestampByOffloadOrRecordingTimeBasis;
        }

        return retentionFinal;
    }

    /**
     * Resolves last incident removal time and last incident deletion time for
     * a given video file. Returns SQL clause adding the removed-from-incident
     * protection to the latest of these timestamps, or an empty string when
     * that protection is off.
     */
    String retentionTimestampByIncidentOrRecordingBasis(DaoUtil.ParamBuilder params) {
        if (deletionPolicy.getAutoDeleteFootageRemovedFromIncident()) {
            // When recording footage is kept, the recording-wide incident dates also count, so the
            // latest incident activity on any clip of the recording is used. Those columns exist
            // only when the outer joins added rc and rvfr under the same flag.
            String timeStampName = deletionPolicy.getKeepRecordingFootage()
                    ? dialect.greatest("last_incident_deletion_date",
                            "last_incident_removal_date",
                            "last_recording_incident_deletion_date",
                            "last_recording_incident_removal_date")
                    : dialect.greatest("last_incident_deletion_date",
                            "last_incident_removal_date");
            return dialect.addBasedOnUnitSize(timeStampName,
                    deletionPolicy.getKeepForSecsAfterRemovedFromIncident(),
                    params);
        } else {
            return "";
        }
    }

}
