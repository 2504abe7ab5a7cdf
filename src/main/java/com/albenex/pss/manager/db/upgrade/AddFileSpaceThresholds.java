/*
 * Upgrade step that sets null defaults for three settings columns: file_space_footage_threshold,
 * file_space_export_threshold and file_space_backup_threshold. It does no other upgrade work.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFileSpaceThresholds extends SimpleUpgrader {
    public AddFileSpaceThresholds() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_footage_threshold", null),
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_export_threshold", null),
                new DefaultValueSet.DefaultValueEntry("settings", "file_space_backup_threshold", null)
                );
    }
}
