/*
 * Registers false as the default for the keep_recording_footage column on settings, so the option
 * starts off.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddKeepRecordingFootageToDeletionPolicy extends SimpleUpgrader {
    public AddKeepRecordingFootageToDeletionPolicy() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "keep_recording_footage", false));
    }
}
