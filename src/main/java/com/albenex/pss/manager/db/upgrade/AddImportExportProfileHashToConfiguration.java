/*
 * Gives the configuration table two hash columns, import_profiles_hash and export_profiles_hash,
 * each defaulting to the quoted SQL literal '', an empty string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddImportExportProfileHashToConfiguration extends SimpleUpgrader {

    public AddImportExportProfileHashToConfiguration() {
        super(new DefaultValueEntry("configuration", "import_profiles_hash", "''"),
                new DefaultValueEntry("configuration", "export_profiles_hash", "''"));
    }

}
