/*
 * Adds settings.firmware_use_latest_by_default, defaulting to false, so the option starts off on
 * existing installations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUseLatestFirmwareSetting extends SimpleUpgrader {
    public AddUseLatestFirmwareSetting() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "firmware_use_latest_by_default", false));
    }
}
