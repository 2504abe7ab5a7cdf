/*
 * Registers a false default for show_default_firmware_warning in installation_flags with the
 * SimpleUpgrader base, and provides an Undo upgrader for that same column.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class AddDefaultFirmwareWarningInstallationFlag extends SimpleUpgrader {

    public AddDefaultFirmwareWarningInstallationFlag() {
        super(new DefaultValueSet.DefaultValueEntry("installation_flags", "show_default_firmware_warning", false));
    }

    public static class Undo extends AbstractUpgrader {

        @Override
        public String getRenamedColumnName(Table table, Column column) {
            // Returns null for this one column instead of the inherited answer; every other column
            // gets the base class result.
            if (column.namesMatch(table, "installation_flags", "show_default_firmware_warning")) {
                return null;
            }
            return super.getRenamedColumnName(table, column);
        }

        @Override
        public String[] getNamesOfRestructuredTables() {
            // Reports installation_flags as the only restructured table.
            return super.namesOfRestructuredTables("installation_flags");
        }
    }
}
