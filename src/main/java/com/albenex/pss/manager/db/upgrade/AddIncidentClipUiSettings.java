/*
 * Supplies a default of false for settings.group_incident_clips_by_recording through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentClipUiSettings extends SimpleUpgrader {
    public AddIncidentClipUiSettings() {
        super(new DefaultValueEntry("settings", "group_incident_clips_by_recording", false));
    }
}
