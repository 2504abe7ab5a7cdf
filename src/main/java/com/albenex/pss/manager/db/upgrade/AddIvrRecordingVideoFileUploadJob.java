/*
 * Adds an upload_job_id column to ivr_recording_video_file with a null default and marks that
 * table for reconstraining.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIvrRecordingVideoFileUploadJob extends SimpleUpgrader {
    public AddIvrRecordingVideoFileUploadJob() {
        super(new DefaultValueSet.DefaultValueEntry("ivr_recording_video_file", "upload_job_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return super.namesOfReconstrainedTables("ivr_recording_video_file");
    }
}
