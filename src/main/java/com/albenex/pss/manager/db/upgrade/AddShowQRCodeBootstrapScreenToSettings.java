/*
 * Schema upgrade step that adds settings.show_qr_code_bootstrap_screen and registers false as its
 * default value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddShowQRCodeBootstrapScreenToSettings extends SimpleUpgrader {
    public AddShowQRCodeBootstrapScreenToSettings() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "show_qr_code_bootstrap_screen", false));
    }
}
