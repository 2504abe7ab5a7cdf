/*
 * Schema upgrade adding pss_group.requires_alternate_password with default false as its single
 * default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPasswordComplexityToPssGroups extends SimpleUpgrader {
    public AddPasswordComplexityToPssGroups() {
        super(
                new DefaultValueSet.DefaultValueEntry("pss_group", "requires_alternate_password", false)
        );
    }
}
