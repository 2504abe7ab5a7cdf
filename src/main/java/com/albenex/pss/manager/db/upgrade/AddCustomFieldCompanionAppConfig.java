/*
 * Gives custom_field.order_index_companion_app a default of -1 as a long, the only entry this
 * upgrader supplies.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCustomFieldCompanionAppConfig extends SimpleUpgrader
{
    public AddCustomFieldCompanionAppConfig()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("custom_field", "order_index_companion_app", -1L)
        );
    }
}
