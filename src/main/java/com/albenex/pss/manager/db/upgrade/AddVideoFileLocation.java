/*
 * Upgrade step adding location_lat and location_lng columns to video_file, both defaulting to null
 * so existing files have no position.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVideoFileLocation extends SimpleUpgrader {
    public AddVideoFileLocation() {
        super(
                new DefaultValueSet.DefaultValueEntry("video_file", "location_lat", null ),
                new DefaultValueSet.DefaultValueEntry("video_file", "location_lng", null )
        );
    }
}
