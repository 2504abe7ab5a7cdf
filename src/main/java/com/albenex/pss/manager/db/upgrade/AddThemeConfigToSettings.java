/*
 * Adds settings.theme_config, defaulting to null on existing installations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddThemeConfigToSettings extends SimpleUpgrader {
    public AddThemeConfigToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "theme_config", null));
    }
}
