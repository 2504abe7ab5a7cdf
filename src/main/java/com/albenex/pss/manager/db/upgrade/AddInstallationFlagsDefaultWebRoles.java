/*
 * Registers false, given as SQL text, as the default for the default_web_roles column on
 * installation_flags.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddInstallationFlagsDefaultWebRoles extends SimpleUpgrader {
  public AddInstallationFlagsDefaultWebRoles() {
    super(new DefaultValueSet.DefaultValueEntry("installation_flags", "default_web_roles", "false"));
  }
}
