/*
 * Registers true, given as SQL text, as the default for the password_complexity column on
 * installation_flags.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagsPasswordComplexity extends SimpleUpgrader {
  public AddInstallationFlagsPasswordComplexity() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "password_complexity", "true"));
  }
}
