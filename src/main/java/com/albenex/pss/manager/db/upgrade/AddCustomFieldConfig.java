/*
 * Registers a single null default for custom_field.config and inherits all other behavior from
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldConfig extends SimpleUpgrader
{
    public AddCustomFieldConfig()
    {
        super(new DefaultValueSet.DefaultValueEntry("custom_field", "config", null));
    }
}
