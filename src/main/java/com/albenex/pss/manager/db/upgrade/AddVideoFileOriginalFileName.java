/*
 * Upgrade step adding an original_name column to video_file, defaulting to null, so existing files
 * have no recorded original name.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFileOriginalFileName extends SimpleUpgrader {
    public AddVideoFileOriginalFileName() {
        super(
              new DefaultValueSet.DefaultValueEntry( "video_file", "original_name", null )
        );
    }
}
