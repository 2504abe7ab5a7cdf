/*
 * Upgrade step adding thirteen video_file columns: a pre_recording flag defaulting to false,
 * recording start and end-of-recording values defaulting to null, and CTS bounds plus crop and
 * burn rectangles all defaulting to 0.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFilePreRecordingAndOtherNewFields extends SimpleUpgrader {
    public AddVideoFilePreRecordingAndOtherNewFields() {
        // Only the two time values default to null. The other numeric columns take 0L, so existing
        // files begin with zero CTS bounds and zero-sized crop and burn areas at the origin.
        super(
                new DefaultValueSet.DefaultValueEntry( "video_file", "pre_recording", false ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "recording_start_time_stamp", null ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "min_cts", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "next_cts", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "end_of_recording", null ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "crop_x", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "crop_y", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "crop_width", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "crop_height", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "burn_x", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "burn_y", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "burn_width", 0L ),
                new DefaultValueSet.DefaultValueEntry( "video_file", "burn_height", 0L )
        );
    }

}
