/*
 * Upgrade step that defaults firmware_auto_upgrade_enabled to false in settings and to true in
 * device, two same-named columns in different tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFirmwareAutoUpgradeSettings extends SimpleUpgrader {

    public AddFirmwareAutoUpgradeSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "firmware_auto_upgrade_enabled", false),
              new DefaultValueSet.DefaultValueEntry("device", "firmware_auto_upgrade_enabled", true));
    }

}
