/*
 * Upgrade step adding a bookmark_config column to video_file, defaulting to null for existing
 * files.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFileBookmarkConfig extends SimpleUpgrader {
    public AddVideoFileBookmarkConfig() {
        super(
                new DefaultValueSet.DefaultValueEntry( "video_file", "bookmark_config", null )
        );
    }
}
