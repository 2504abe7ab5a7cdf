/*
 * Registers null defaults for two custom_field expression columns, filter_expression and
 * date_expression, through SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldComputedAutoDeleteFields extends SimpleUpgrader
{
    public AddCustomFieldComputedAutoDeleteFields()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("custom_field","filter_expression", null),
            new DefaultValueSet.DefaultValueEntry("custom_field","date_expression", null)
        );
    }
}
