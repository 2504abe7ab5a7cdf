/*
 * Registers false as the default for the vds_enable_old_ssl_protocols column on settings, so the
 * option starts off.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddLegacySslProtocolSetting extends SimpleUpgrader {
  public AddLegacySslProtocolSetting() {
    super(new DefaultValueSet.DefaultValueEntry("settings", "vds_enable_old_ssl_protocols", false));
  }
}
