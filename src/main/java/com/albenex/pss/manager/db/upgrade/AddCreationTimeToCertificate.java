/*
 * Restructures certificate and fills record_created_date in two steps. A fixed quoted timestamp
 * serves as the new column's default, and then a post-upgrade statement overwrites it from
 * created_date.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddCreationTimeToCertificate extends AbstractUpgrader
{
    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables ("certificate");
    }

    /**
     * Only certificate.record_created_date gets the timestamp, whose single quotes make it a SQL
     * string literal. Every other column falls through to the superclass.
     */
    @Override
    public String getNewColumnDefault(Table t, Column c)
    {
        if (c.namesMatch (t, "certificate", "record_created_date"))
            return "'2021-05-04 09:39:24.000'";
        
        return super.getNewColumnDefault (t, c);
    }
       
    /**
     * The copy from created_date is added to sql before the inherited operations are added.
     */
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        sql.addExecute("update certificate set record_created_date = created_date");
        
        super.doPostUpgradeOperations(sql);
    }
}
