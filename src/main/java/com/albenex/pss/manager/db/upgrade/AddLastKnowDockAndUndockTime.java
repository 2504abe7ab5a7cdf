/*
 * Upgrade step giving null defaults to two device columns, device_last_known_dock_time and
 * device_last_known_undock_time, with no base class hook overridden.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLastKnowDockAndUndockTime extends SimpleUpgrader {
    public AddLastKnowDockAndUndockTime(DefaultValueSet.DefaultValueEntry... entries) {
        super(
                new DefaultValueSet.DefaultValueEntry("device", "device_last_known_dock_time", null),
                new DefaultValueSet.DefaultValueEntry("device", "device_last_known_undock_time", null)
        );
    }
}
