/*
 * Supplies four settings defaults for incident auto-export, with every flag false. The profile is
 * stored as ExportProfileType.VIDEO_MP4.ordinal(), its enum position, so reordering
 * ExportProfileType would change which profile a stored number means.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentAutoExportConfig extends SimpleUpgrader {
    public AddIncidentAutoExportConfig() {
        super(new DefaultValueEntry("settings", "incident_auto_export_enabled", false),
                new DefaultValueEntry("settings", "incident_auto_export_profile", ExportProfileType.VIDEO_MP4.ordinal()),
                new DefaultValueEntry("settings", "incident_auto_export_original", false),
                new DefaultValueEntry("settings", "incident_auto_export_metadata", false));
    }
}
