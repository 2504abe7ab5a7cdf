/*
 * Moves each group's single default device profile into the pss_group_device_profile link table.
 * The pre step keeps the id and default_device_profile_id of groups that have one, under the
 * temporary name pss_group_default_profile, before the restructure. The post step inserts one link
 * row per kept group and then drops that table, so it relies on the pre step having run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ModifyPssGroupDefaultProfiles extends AbstractUpgrader {

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returns null for the column whose values the pre step saves, instead of the superclass's
        // answer.
        if (column.namesMatch(table, "pss_group", "default_device_profile_id")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pss_group_device_profile");
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("pss_group");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("pss_group");
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        sql.addExecute(D.selectIntoTemporaryTable("pss_group_default_profile", "id, default_device_profile_id") +
                "from pss_group where default_device_profile_id is not null");
        sql.addExecute(D.updateTempTableStats("pss_group_default_profile"));
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // Built from the same name the pre step used, so both steps refer to one table.
        String pss_group_default_profile = D.tmpTable("pss_group_default_profile");
        sql.addExecute("insert into pss_group_device_profile (pss_group_id, device_profile_id) " +
                "select id, default_device_profile_id from " + pss_group_default_profile);
        sql.addExecute("drop table " + pss_group_default_profile);
        super.doPostUpgradeOperations(sql);
    }


}
