/*
 * Registers false as the default for the incident_flag column on vds_site_export, so existing
 * export rows start unflagged.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentFlagToVdsSiteExport extends SimpleUpgrader {
    public AddIncidentFlagToVdsSiteExport() {
        super(new DefaultValueSet.DefaultValueEntry("vds_site_export", "incident_flag", false));
    }
}
