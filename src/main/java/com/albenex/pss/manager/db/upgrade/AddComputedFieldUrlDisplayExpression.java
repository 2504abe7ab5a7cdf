/*
 * Registers a null default for custom_field.url_display_text_expression through SimpleUpgrader and
 * overrides nothing else.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddComputedFieldUrlDisplayExpression extends SimpleUpgrader
{
    public AddComputedFieldUrlDisplayExpression()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("custom_field", "url_display_text_expression", null)
        );
    }
}
