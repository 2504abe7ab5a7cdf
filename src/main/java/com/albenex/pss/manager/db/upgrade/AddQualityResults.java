/*
 * Passes two video_file entries, has_frame_loss and has_acceptable_audio, each with a null value,
 * to the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddQualityResults extends SimpleUpgrader {
    public AddQualityResults() {
        super(
                new DefaultValueEntry("video_file", "has_frame_loss", null),
                new DefaultValueEntry("video_file", "has_acceptable_audio", null)
        );
    }
}
