/*
 * Registers a false default for installation_flags.show_default_firmware_warning. The nested Undo
 * upgrader restructures installation_flags and answers null to the rename query for that same
 * column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddDefaultFirmwareWarningInstallationFlag extends SimpleUpgrader
{
    public AddDefaultFirmwareWarningInstallationFlag()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("installation_flags", "show_default_firmware_warning", false)
        );
    }

    /**
     * Undo extends AbstractUpgrader rather than SimpleUpgrader, so it carries no default entries.
     * Its rename check matches exactly the column the outer class registers, and it delegates
     * every other column to the superclass.
     */
    public static class Undo extends AbstractUpgrader
    {
        @Override
        public String getRenamedColumnName(Table t, Column c)
        {
            if (c.namesMatch(t,"installation_flags","show_default_firmware_warning"))
                return null;
            
            return super.getRenamedColumnName (t, c);
        }

        @Override
        public String[] getNamesOfRestructuredTables()
        {
            return super.namesOfRestructuredTables("installation_flags");
        }        
    }
}
