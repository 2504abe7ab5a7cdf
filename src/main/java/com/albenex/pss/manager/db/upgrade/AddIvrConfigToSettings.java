/*
 * Registers null as the default for the ivr_config column on settings, leaving it unset.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIvrConfigToSettings extends SimpleUpgrader {
  public AddIvrConfigToSettings() {
    super(new DefaultValueSet.DefaultValueEntry("settings", "ivr_config", null));
  }
}
