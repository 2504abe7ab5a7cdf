/*
 * Registers false as the default for the cleared_device_availabilty_data column on
 * installation_flags, so the flag starts unset.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagClearedDeviceAvailability extends SimpleUpgrader {
  public AddInstallationFlagClearedDeviceAvailability() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "cleared_device_availabilty_data", false));
  }
}
