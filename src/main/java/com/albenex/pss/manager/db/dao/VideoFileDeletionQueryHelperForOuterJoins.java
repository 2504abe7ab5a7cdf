/*
 * Appends the left outer joins that the video-file deletion query needs onto a query builder whose
 * SQL already names the video file table as vid. Each join is a grouped subquery, keyed either by
 * video file id or by device, recording identifier and recording start time, and it exposes
 * aggregate columns such as incident_count, nvr_downloaded_count and last_incident_removal_date.
 * The recording-level joins and the export joins are added under the same DeletionPolicy flags
 * that make the scheduled deletion column read their columns, so both sides must change together.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

public class VideoFileDeletionQueryHelperForOuterJoins {

    /**
     * Writes into qb.query in place and returns nothing. A video file with no matching rows in a
     * subquery is still kept, with nulls in that subquery's columns.
     */
    public static void buildDeletionQueryOuterJoins(final DaoUtil.QueryBuilder qb, final DeletionPolicy deletionPolicy, final DaoSqlDialect dialect) {
        final StringBuilder sql = qb.query;
        // incident_count counts only incidents that have no deletion time stamp.
        // last_incident_deletion_date is the latest deletion time among the file's incidents. For
        // example, a file in one live incident and one deleted incident gets a count of 1 and the
        // deleted incident's time.
        sql.append("""
            left outer join (
                select 
                    ivcf.video_file_id as v_id, 
                    sum(case when i.deletion_time_stamp is null then 1 else 0 end) as incident_count,
                    max(i.deletion_time_stamp) as last_incident_deletion_date 
                from incident_video_clip ivc 
                inner join incident i on i.id = ivc.incident_id 
                inner join incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id 
                group by ivcf.video_file_id
            ) as ns on ns.v_id = vid.id
            """);

        // This is the recording-wide form of the join above. Clips are grouped per recording
        // rather than per file, so any clip of the same recording counts. The start time is
        // matched through dialect.notDistinct rather than plain equality.
        if (deletionPolicy.getKeepRecordingFootage()) {
            sql.append("""
            left outer join (
                select 
                    sum(case when i.deletion_time_stamp is null then 1 else 0 end) as recording_incident_count,
                    max(i.deletion_time_stamp) as last_recording_incident_deletion_date,
                    ivc.device_id as v_device_id, 
                    ivc.recording_start_time_stamp as v_recording_start_time_stamp, 
                    ivc.recording_identifier as v_recording_identifier 
                from incident_video_clip ivc 
                inner join incident i on i.id = ivc.incident_id 
                group by ivc.device_id, ivc.recording_start_time_stamp, ivc.recording_identifier
            ) as rc on rc.v_device_id = vid.device_id 
                and rc.v_recording_identifier = vid.recording_identifier 
                and %s
            """.formatted(dialect.notDistinct("rc.v_recording_start_time_stamp", "vid.recording_start_time_stamp")));
        }

        // Holds the latest time the file was removed from any incident. Files that were never
        // removed get null.
        sql.append("""
            left outer join (
                select 
                    ivfl.video_file_id as v_id, 
                    max(ivfl.removed_from_incident_time) as last_incident_removal_date 
                from incident_video_file_removal ivfl 
                group by ivfl.video_file_id
            ) as vfr on vfr.v_id = vid.id
            """);

        // Rolls the removal date up per recording, on the same three recording keys as the rc
        // join.
        if (deletionPolicy.getKeepRecordingFootage()) {
            sql.append("""
            left outer join (
                select 
                    max(ivfl.removed_from_incident_time) as last_recording_incident_removal_date, 
                    ivfl.recording_device_id as v_device_id, 
                    ivfl.recording_start_time_stamp as v_recording_start_time_stamp, 
                    ivfl.recording_identifier as v_recording_identifier 
                from incident_video_file_removal ivfl 
                group by ivfl.recording_device_id, ivfl.recording_start_time_stamp, ivfl.recording_identifier
            ) as rvfr on rvfr.v_device_id = vid.device_id 
                and rvfr.v_recording_identifier = vid.recording_identifier 
                and %s
            """.formatted(dialect.notDistinct("rvfr.v_recording_start_time_stamp", "vid.recording_start_time_stamp")));
        }

        // Counts the NVR file rows for this file that the dialect's true test marks as downloaded.
        // The scheduled deletion column compares this count against the total number of NVRs.
        sql.append("""
            left outer join (
                select 
                    nvrf.video_file_id as id, 
                    count(*) as nvr_downloaded_count 
                from video_edge_nvr_file nvrf 
                where nvrf.downloaded %s
                group by nvrf.video_file_id
            ) nvrf_count on nvrf_count.id = vid.id
            """.formatted(dialect.isTrue()));

        // auto_export_count counts automatic export jobs for the file whose job is not succeeded,
        // deleted or cancelled, or whose export recording is not completed or cancelled. The state
        // numbers come from enum ordinal(), so reordering those enum constants changes which rows
        // match.
        if (deletionPolicy.getAutoDeleteFootage() && deletionPolicy.getKeepNonExportedFootage()) {
            sql.append("""
            left outer join (
                select 
                    ej.video_file_id as v_id,
                    count(*) as auto_export_count 
                from export_job ej 
                left join export_recording er on ej.export_recording_id = er.id 
                where ( ej.state not in (%s, %s, %s)
                    or er.state not in (%s, %s ) ) 
                    and ej.automatic %s
                    and ej.video_file_id is not null
                group by ej.video_file_id
            ) as ejc on ejc.v_id = vid.id
            """.formatted(ExportJob.ExportJobState.SUCCEEDED.ordinal(),
                    ExportJob.ExportJobState.DELETED.ordinal(),
                    ExportJob.ExportJobState.CANCELLED.ordinal(),
                    ExportRecording.ExportRecordingState.EXPORT_COMPLETED.ordinal(),
                    ExportRecording.ExportRecordingState.EXPORT_CANCELLED.ordinal(),
                    dialect.isTrue()));

            // export_recording_count counts the file's export entries that are neither exported
            // nor cancelled, or whose export recording is neither completed nor cancelled. Because
            // of the left join, an entry with no export recording matches only through its own
            // state.
            sql.append("""
            left outer join (
                select 
                    ervf.video_file_id as v_id, 
                    count(*) as export_recording_count 
                from export_recording_video_file ervf 
                left join export_recording er on ervf.export_recording_id = er.id 
                where ( ervf.state not in (%s, %s )
                    or er.state not in (%s, %s ) ) 
                group by ervf.video_file_id
            ) as erc on erc.v_id = vid.id
            """.formatted(ExportRecordingVideoFile.ExportRecordingFileState.EXPORTED.ordinal(),
                    ExportRecordingVideoFile.ExportRecordingFileState.EXPORT_CANCELLED.ordinal(),
                    ExportRecording.ExportRecordingState.EXPORT_COMPLETED.ordinal(),
                    ExportRecording.ExportRecordingState.EXPORT_CANCELLED.ordinal()));
        }
    }

}
