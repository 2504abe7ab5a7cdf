/*
 * Gives incident.composite_video_config a null default through the SimpleUpgrader constructor,
 * with nothing else overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentCompositeVideo extends SimpleUpgrader {
    public AddIncidentCompositeVideo() {
        super(new DefaultValueEntry("incident", "composite_video_config", null));
    }
}
