/*
 * Registers a null default for custom_field.display_name and lists no added, restructured or
 * reconstrained tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldDisplayName extends SimpleUpgrader
{
    public AddCustomFieldDisplayName()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("custom_field", "display_name", null)
        );
    }
}
