/*
 * Clears user_network_position on wifi profiles named exactly 'Disabled' that have no
 * wifi_profile_network rows. This update runs before the superclass post-upgrade work rather than
 * after it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class SetUserNetworkPositionColumnNull extends AbstractUpgrader {

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        sql.addExecute("update wifi_profile set user_network_position = NULL where wifi_profile.name = 'Disabled' AND (select count(*) from wifi_profile_network where wifi_profile_id = wifi_profile.id) = 0");
        super.doPostUpgradeOperations(sql);
    }
    
}
