/*
 * Upgrade step that sets false as the default for the export_profile encrypt column and does no
 * other work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileEncrypt extends SimpleUpgrader {
    public AddExportProfileEncrypt() {
        super(new DefaultValueSet.DefaultValueEntry("export_profile", "encrypt", false));
    }
}
