/*
 * Drops three computer analysis tables outright and rebuilds settings without its
 * computer_analysis_settings column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.util.StringUtil;

/**
 * Removes the computer analysis tables and the computer analysis settings column.
 */
public class RemoveComputerAnalyses extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRemovedObjects() {
        return namesOfRemovedObjects(
                "computer_analysis_data",
                "computer_analysis_job",
                "computer_analysis_job_video_file"
        );
    }


    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Table and column names are compared separately through StringUtil.areEqual. A match
        // returns null, so the column is not carried over.
        if (StringUtil.areEqual(table.getName(),"settings") &&
            StringUtil.areEqual(column.getName(),"computer_analysis_settings")) {
            return null;
        }

        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        // settings has to be listed as restructured for the dropped column to take effect.
        return namesOfRestructuredTables("settings");
    }

}
