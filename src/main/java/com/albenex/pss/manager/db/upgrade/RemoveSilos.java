/*
 * Removes silos. The silo table is dropped, and api_key, device and pss_user are rebuilt and
 * reconstrained without their silo_id column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

import java.util.Set;

public class RemoveSilos extends AbstractUpgrader {

    /**
     * These three names also appear in the two overrides below. A table added to one list must
     * also be added to the others, so that its silo_id column is dropped and the table is rebuilt.
     */
    private static final Set<String> MODIFIED_TABLE_NAMES = Set.of(
            "api_key",
            "device",
            "pss_user"
    );

    private static final Set<String> MODIFIED_COLUMN_NAMES = Set.of(
            "silo_id"
    );

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(
                "api_key",
                "device",
                "pss_user"
        );
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
        return namesOfRemovedObjects("silo");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables(
                "api_key",
                "device",
                "pss_user"
        );
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Both the table and the column must match, so a silo_id column on any other table is
        // kept.
        if (MODIFIED_TABLE_NAMES.contains(table.getName()) && MODIFIED_COLUMN_NAMES.contains(column.getName())) {
            return null;
        }

        return super.getRenamedColumnName(table, column);
    }
}
