/*
 * Defines no statements of its own: the constructor hands SimpleUpgrader a single default-value
 * entry, upgrade_required on file_space, given as the string "true".
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class UpgradeFileSpaceLayoutAndSizeStorage extends SimpleUpgrader {

    public UpgradeFileSpaceLayoutAndSizeStorage() {
        super(new DefaultValueSet.DefaultValueEntry("file_space", "upgrade_required", "true"));
    }

}
