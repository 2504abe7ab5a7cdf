/*
 * Upgrade step adding a preparation_config column to video_file, defaulting to null for existing
 * files.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFilePreparationConfig extends SimpleUpgrader {
    public AddVideoFilePreparationConfig() {
        super(
                new DefaultValueSet.DefaultValueEntry( "video_file", "preparation_config", null )
        );
    }
}
