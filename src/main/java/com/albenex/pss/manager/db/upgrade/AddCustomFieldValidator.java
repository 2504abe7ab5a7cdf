/*
 * Adds custom_field_validator, restructures custom_field and installation_flags, and reconstrains
 * custom_field. getNewColumnDefault supplies an answer for one column in each restructured table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class AddCustomFieldValidator extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects
        (
            "custom_field_validator"
        );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables("custom_field", "installation_flags");
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("custom_field");
    }

    /**
     * installation_flags.populated_custom_field_validators gets the SQL literal false and
     * custom_field.validator_id gets null. Any other column falls back to the superclass default.
     */
    @Override
    public String getNewColumnDefault(Table t, Column c)
    {
        if (c.namesMatch(t, "installation_flags", "populated_custom_field_validators"))
            return "false";

        if (c.namesMatch(t, "custom_field", "validator_id"))
            return null;

        return super.getNewColumnDefault(t, c);
    }
}
