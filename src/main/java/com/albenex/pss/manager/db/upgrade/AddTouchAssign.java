/*
 * Adds touch_assign_enabled to device (default "true") and to device_operator (default "false"),
 * plus a null-defaulted device_operator.rfid_id. The Boolean defaults are passed as strings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddTouchAssign extends SimpleUpgrader {
    public AddTouchAssign() {
        super(new DefaultValueSet.DefaultValueEntry("device", "touch_assign_enabled", "true"),
                new DefaultValueSet.DefaultValueEntry("device_operator", "touch_assign_enabled", "false"),
                new DefaultValueSet.DefaultValueEntry("device_operator", "rfid_id", null));
    }
}
