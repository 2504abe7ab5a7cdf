/*
 * Names attached_file as both reconstrained and restructured, and answers null rather than a new
 * name for its owner_id column. All other columns go to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Restructures attached_file, dropping its owner_id column.
 *
 */
public class UseSessionToVerifyAttachmentFileIds extends AbstractUpgrader {

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("attached_file");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("attached_file");
    }
    
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "attached_file", "owner_id")) return null;
        return super.getRenamedColumnName(table, column);
    }
}
