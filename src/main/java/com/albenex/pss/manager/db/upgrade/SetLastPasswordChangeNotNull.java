/*
 * Before pss_user is reconstrained, fills every null last_password_change_date with the current
 * timestamp, so no user row is left without a date.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class SetLastPasswordChangeNotNull extends AbstractUpgrader {

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);

       sql.addExecute("update pss_user set last_password_change_date=CURRENT_TIMESTAMP where last_password_change_date is NULL");
    }
    
    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("pss_user");
    }
}
