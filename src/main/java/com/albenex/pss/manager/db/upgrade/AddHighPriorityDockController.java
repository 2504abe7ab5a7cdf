/*
 * Supplies a default of false for the high_priority column of dock_controller through the
 * SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddHighPriorityDockController extends SimpleUpgrader {
    public AddHighPriorityDockController() {
        super(new DefaultValueEntry("dock_controller", "high_priority", false));
    }
}
