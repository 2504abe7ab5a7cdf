/*
 * Declares one added schema object, custom_field_conditions, and otherwise keeps
 * AbstractUpgrader's behavior.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddCustomFieldDependencies extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects
        (
            "custom_field_conditions"
        );
    }
}
