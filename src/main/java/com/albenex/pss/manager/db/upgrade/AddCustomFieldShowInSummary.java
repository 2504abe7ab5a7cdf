/*
 * Restructures custom_field so that show_in_summary defaults to true. A post-upgrade update then
 * sets it to false for rows whose field_type is 1 or 5.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddCustomFieldShowInSummary extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables ("custom_field");
    }

    @Override
    public String getNewColumnDefault(Table t, Column c)
    {
        if (c.namesMatch (t, "custom_field", "show_in_summary"))
            return "true";
        
        return super.getNewColumnDefault (t, c);
    }
    
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        // This update is queued before the inherited operations. Rows with any other field_type
        // keep the true default.
        sql.addUpdate("update custom_field set show_in_summary = false where field_type in (1, 5)");
        
        super.doPostUpgradeOperations(sql);
    }
}
