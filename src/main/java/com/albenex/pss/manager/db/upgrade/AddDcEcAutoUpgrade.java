/*
 * Registers four settings defaults: both enabled flags start false, and the window runs from 0 to
 * 86400. A post-upgrade statement then sets both enabled flags from firmware_auto_upgrade_enabled.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddDcEcAutoUpgrade extends SimpleUpgrader
{
    public AddDcEcAutoUpgrade()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings", "dc_auto_upgrade_enabled", D._false()),
            new DefaultValueSet.DefaultValueEntry("settings", "ec_auto_upgrade_enabled", D._false()),

            new DefaultValueSet.DefaultValueEntry("settings", "dc_auto_upgrade_window_start_time", 0L),
            new DefaultValueSet.DefaultValueEntry("settings", "dc_auto_upgrade_window_end_time", 86400L)
        );
    }
    
    /**
     * The copy is added after the inherited operations. FROM settings s has no join condition, so
     * with a single settings row both flags take that row's firmware_auto_upgrade_enabled value.
     */
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        super.doPostUpgradeOperations (sql);
        
        sql.addExecute("update settings set dc_auto_upgrade_enabled = s.firmware_auto_upgrade_enabled,ec_auto_upgrade_enabled = s.firmware_auto_upgrade_enabled from settings s");
    }
}
