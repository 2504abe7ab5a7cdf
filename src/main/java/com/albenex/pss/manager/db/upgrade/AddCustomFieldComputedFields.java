/*
 * Registers defaults for custom_field.expression (null) and custom_field.as_url (false) through
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldComputedFields extends SimpleUpgrader
{
    public AddCustomFieldComputedFields()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("custom_field","expression", null),
            new DefaultValueSet.DefaultValueEntry("custom_field","as_url", false)
        );
    }
}
