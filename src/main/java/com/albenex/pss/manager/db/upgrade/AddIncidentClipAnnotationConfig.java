/*
 * Gives incident_video_clip.annotation_config a null default through the SimpleUpgrader
 * constructor, with nothing else overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentClipAnnotationConfig extends SimpleUpgrader {
    public AddIncidentClipAnnotationConfig() {
        super(new DefaultValueEntry("incident_video_clip", "annotation_config", null));
    }
}
