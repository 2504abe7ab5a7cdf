/*
 * Registers a null default for settings.default_shareable_key_id and reconstrains settings. It
 * then queues an update that fills that column from the key table after the inherited operations.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddDefaultShareableKey extends SimpleUpgrader
{
    public AddDefaultShareableKey()
    {
        super(new DefaultValueSet.DefaultValueEntry("settings", "default_shareable_key_id", null));
    }

    @Override
    public String[] getNamesOfReconstrainedTables()
    {
        return namesOfReconstrainedTables("settings");
    }    
    
    /**
     * Three traces of the update: with shareable ids {5}, min and max are both 5, so x.id is 5.
     * With ids {3, 7}, 3 differs from 7, no row comes back and nothing changes. With no shareable
     * keys, min and max are null, HAVING is not true and settings is untouched.
     */
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException
    {
        super.doPostUpgradeOperations(sql);
        
        // Only set the default shareable key when exactly one shareable key exists in the database.
        sql.addExecute("update settings set default_shareable_key_id = x.id from ( select max(k.id) as id from key k where shareable having min(k.id) = max(k.id) ) x");

    }
}
