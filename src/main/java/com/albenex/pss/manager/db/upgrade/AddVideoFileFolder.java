/*
 * Upgrade step adding a folder column to video_file, defaulting to null for existing files.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFileFolder extends SimpleUpgrader {
    public AddVideoFileFolder() {
        super(
            new DefaultValueSet.DefaultValueEntry("video_file", "folder", null )
        );
    }
}
