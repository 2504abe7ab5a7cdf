/*
 * Upgrade step adding VDS monitor settings: a congestion warning, on by default at 24 hours, and
 * automatic cancellation, off by default with a 48-hour limit.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddVdsMonitorSettings extends SimpleUpgrader {
    public AddVdsMonitorSettings() {
        // The hour values are given as long literals (24L, 48L), like the other numeric defaults
        // in this package.
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "vds_congestion_warning_enabled", true),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_congestion_warning_time_hours", 24L),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_auto_cancel_enabled", false),
                new DefaultValueSet.DefaultValueEntry("settings", "vds_auto_cancel_time_hours", 48L)
        );
    }
}
