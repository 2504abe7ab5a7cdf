/*
 * Registers false as the default for the checked_default_albenex_colour_scheme column on
 * installation_flags, so the flag starts unset.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagCheckedColourScheme extends SimpleUpgrader {
  public AddInstallationFlagCheckedColourScheme() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "checked_default_albenex_colour_scheme", false));
  }
}
