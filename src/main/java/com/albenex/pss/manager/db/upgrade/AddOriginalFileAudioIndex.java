/*
 * Schema upgrade adding original_file.audio_stream_index with a null default, passed to
 * SimpleUpgrader as its only entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddOriginalFileAudioIndex extends SimpleUpgrader {
    public AddOriginalFileAudioIndex() {
        super(
                new DefaultValueSet.DefaultValueEntry("original_file", "audio_stream_index", null)
        );
    }
}
