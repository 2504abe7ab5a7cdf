/*
 * Adds auto_reassign_devices_by_default to settings through SimpleUpgrader, with existing rows
 * defaulting to false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAutoReassignDevicesByDefaultSetting extends SimpleUpgrader {

   public AddAutoReassignDevicesByDefaultSetting() {
      super(new DefaultValueSet.DefaultValueEntry("settings","auto_reassign_devices_by_default",false));
   }

}
