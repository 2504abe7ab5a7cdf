/*
 * Upgrade step that gives export_profile output_directory an empty default, written as a quoted
 * SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportProfileDirectory extends SimpleUpgrader {

    public AddExportProfileDirectory() {
        super(new DefaultValueSet.DefaultValueEntry("export_profile", "output_directory", "''"));
    }
}
