/*
 * Upgrade step for transcript and transcript_job: defaults for their new columns go to the
 * SimpleUpgrader constructor, both tables are marked for reindexing, transcript_job_video_file is
 * declared as added, and two transcript_job columns get an overridden rename answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddAudioStreamIndexToTranscriptions extends SimpleUpgrader {
    public AddAudioStreamIndexToTranscriptions() {
        // signature gets a fresh UUID and start_timestamp the current time via factory entries;
        // audio_stream_index defaults to 0L in both tables, and the remaining columns default to
        // null.
        super(
                DefaultValueSet.DefaultValueEntry.newUuid("transcript_job", "signature"),
                new DefaultValueSet.DefaultValueEntry("transcript_job", "export_job_id", null),
                new DefaultValueSet.DefaultValueEntry("transcript_job", "audio_stream_index", 0L),
                new DefaultValueSet.DefaultValueEntry("transcript_job", "original_video_id", null),
                new DefaultValueSet.DefaultValueEntry("transcript_job", "original_clip_id", null),
                new DefaultValueSet.DefaultValueEntry("transcript_job", "original_recording_identifier", null),

                DefaultValueSet.DefaultValueEntry.newTimestampDefaultNow("transcript_job", "start_timestamp"),
                new DefaultValueSet.DefaultValueEntry("transcript", "audio_stream_index", 0L)
        );
    }

    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("transcript", "transcript_job");
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("transcript_job_video_file");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Null is returned for video_id and recording_identifier instead of the base answer; every
        // other column falls through to super.
        if (column.namesMatch(table, "transcript_job", "video_id")) {
            return null;
        }
        if (column.namesMatch(table, "transcript_job", "recording_identifier")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }
}
