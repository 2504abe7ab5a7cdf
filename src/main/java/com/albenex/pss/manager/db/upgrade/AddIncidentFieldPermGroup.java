/*
 * Registers a long zero as the default for the permission_group column on custom_field, so
 * existing custom fields get a group value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncidentFieldPermGroup extends SimpleUpgrader {
    public AddIncidentFieldPermGroup() {
        super(
                new DefaultValueSet.DefaultValueEntry(
                        "custom_field", "permission_group", 0L
                )
        );
    }
}
