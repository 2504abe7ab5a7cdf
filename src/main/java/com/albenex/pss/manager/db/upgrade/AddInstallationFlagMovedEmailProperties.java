/*
 * Registers false as the default for the moved_email_properties column on installation_flags, so
 * the flag starts unset.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagMovedEmailProperties extends SimpleUpgrader {
  public AddInstallationFlagMovedEmailProperties() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "moved_email_properties", false));
  }
}
