/*
 * Registers settings.firmware_use_latest_by_default with the SimpleUpgrader base, giving it false
 * as its default value.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddUseLatestFirmwareSetting extends SimpleUpgrader {

    public AddUseLatestFirmwareSetting() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "firmware_use_latest_by_default", false));
    }
}
