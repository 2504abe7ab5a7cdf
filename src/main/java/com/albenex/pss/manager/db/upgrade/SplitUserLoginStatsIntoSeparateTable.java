/*
 * Moves the login-tracking columns of pss_user into the new pss_user_stats table. The pre-upgrade
 * hook copies each user's id and three login columns into the temporary table new_user_state, and
 * getRenamedColumnName answers null for those columns. The post-upgrade hook inserts one version-0
 * stats row per copied user and then drops the copy, so the hooks must run in that order.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class SplitUserLoginStatsIntoSeparateTable extends AbstractUpgrader {
    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        
        // Every pss_user row is copied, whatever its state.
        sql.addExecute("select "
                + "id, "
                + "previous_login_date, "
                + "last_login_date, "
                + "sequential_failed_login "
                + "into temporary table new_user_state from pss_user");
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql); 
        
        // Each stats row reuses the user's id as its pss_user_id.
        sql.addExecute("insert into pss_user_stats (pss_user_id, version, previous_login_date, last_login_date, sequential_failed_login) "
                + "select id, 0, previous_login_date, last_login_date, sequential_failed_login from new_user_state");
        
        sql.addExecute("drop table new_user_state");
    }
    
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "pss_user", "previous_login_date")) return null;
        if (column.namesMatch(table, "pss_user", "last_login_date")) return null;
        if (column.namesMatch(table, "pss_user", "sequential_failed_login")) return null;        
        
        return super.getRenamedColumnName(table, column);
    }
    
    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("pss_user_stats");
    }
    
    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("pss_user");
    }
}
