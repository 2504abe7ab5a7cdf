/*
 * Moves the maximum sequential failed login count from settings to password_complexity. The pre
 * step copies settings.max_sequential_failed_login into the temporary table failed_logins. After
 * the restructure, the post step writes that value into max_sequential_failed_logins of the
 * password_complexity rows and drops the temporary table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class MoveRepeatedFailedLoginsToPasswordComplexity extends AbstractUpgrader {

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("settings", "password_complexity");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Null for the settings column whose value the pre step saves.
        if (column.namesMatch(table, "settings", "max_sequential_failed_login")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // Both new columns start at 0. The post step then overwrites max_sequential_failed_logins,
        // while temporary_password_life keeps 0.
        if (column.namesMatch(table, "password_complexity", "max_sequential_failed_logins")) {
            return "0";
        }
        if (column.namesMatch(table, "password_complexity", "temporary_password_life")) {
            return "0";
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        sql.addExecute("SELECT max_sequential_failed_login INTO temporary table failed_logins FROM settings");
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        // With no join condition every password_complexity row takes the value, and if
        // failed_logins is empty nothing changes.
        sql.addExecute("UPDATE password_complexity SET max_sequential_failed_logins = f.max_sequential_failed_login FROM failed_logins f");
        sql.addExecute("DROP TABLE failed_logins");
        super.doPostUpgradeOperations(sql);
    }

}
