/*
 * Adds recording start time and identifier entries to incident_video_clip and
 * incident_video_file_removal, plus recording_device_id at -1 on the removal table, reconstrains
 * incident_video_file_removal, then fills the new columns from video_file after the schema change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddRecordingInfoToIncidents extends SimpleUpgrader {

	public AddRecordingInfoToIncidents() {
		super(
			new DefaultValueEntry("incident_video_clip", "recording_start_time_stamp", null),
			new DefaultValueEntry("incident_video_clip", "recording_identifier", null),
			new DefaultValueEntry("incident_video_file_removal", "recording_device_id", -1l),
			new DefaultValueEntry("incident_video_file_removal", "recording_start_time_stamp", null),
			new DefaultValueEntry("incident_video_file_removal", "recording_identifier", null)
		);
	}

	/**
	 * Only the removal table is listed; incident_video_clip gets its new columns without being
	 * reconstrained.
	 */
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return super.namesOfReconstrainedTables("incident_video_file_removal");
	}

    /**
     * Both updates use the UPDATE ... FROM join form, so a row with no match is left as it is: a
     * clip with no file at idx 0, or a removal whose video_file_id matches no video_file row,
     * keeps the value from its entry. A clip whose files sit at idx 0 and 1 takes its values only
     * from the idx 0 file.
     */
    @Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // copy recording info from each clip's first video file
        sql.addExecute(
            "update incident_video_clip set " +
            " recording_start_time_stamp = vf.recording_start_time_stamp, " +
            " recording_identifier = vf.recording_identifier " +
            " from incident_video_clip_file ivcf " +
            "join video_file vf on ivcf.video_file_id = vf.id and ivcf.idx = 0 " +
            " where ivcf.incident_video_clip_id = incident_video_clip.id"
        );
        
        // copy recording info from the removed video file
        sql.addExecute(
            "update incident_video_file_removal set " +
            " recording_device_id = vf.device_id, " +
            " recording_start_time_stamp = vf.recording_start_time_stamp, " +
            " recording_identifier = vf.recording_identifier " +
            " from video_file vf where vf.id = incident_video_file_removal.video_file_id"
        );

        // The base call follows the two updates, so any statements it adds come after them.
        super.doPostUpgradeOperations(sql);
    }
}
