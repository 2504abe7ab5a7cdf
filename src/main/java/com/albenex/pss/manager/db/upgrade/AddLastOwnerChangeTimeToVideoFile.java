/*
 * Registers null as the default for the last_owner_change_time column on video_file, leaving
 * existing files without one.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLastOwnerChangeTimeToVideoFile extends SimpleUpgrader {
    public AddLastOwnerChangeTimeToVideoFile() {
        super(new DefaultValueSet.DefaultValueEntry("video_file", "last_owner_change_time", null));
    }
}
