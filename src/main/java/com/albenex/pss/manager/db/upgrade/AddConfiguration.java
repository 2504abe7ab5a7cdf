/*
 * Registers defaults for settings.vds_share_key_configuration (false) and
 * configuration.key_configuration_hash (an empty Java string). It also adds the configuration
 * object and lists settings as restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddConfiguration extends SimpleUpgrader
{
    public AddConfiguration()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("settings","vds_share_key_configuration", false),
            new DefaultValueSet.DefaultValueEntry("configuration","key_configuration_hash", "")
        );
    }

    /**
     * This is the same configuration table that receives the key_configuration_hash default in the
     * constructor.
     */
    @Override
    public String[] getNamesOfAddedObjects()
    {
        return namesOfAddedObjects
        (
            "configuration"
        );
    }

    @Override
    public String[] getNamesOfRestructuredTables()
    {
        return namesOfRestructuredTables("settings");
    }
}
