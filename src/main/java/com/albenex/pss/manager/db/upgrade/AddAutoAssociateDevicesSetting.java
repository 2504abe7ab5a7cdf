/*
 * Adds auto_associate_devices to settings through SimpleUpgrader, with existing rows defaulting to
 * false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddAutoAssociateDevicesSetting extends SimpleUpgrader {

   public AddAutoAssociateDevicesSetting() {
      super(new DefaultValueSet.DefaultValueEntry("settings","auto_associate_devices",false));
   }

}
