/*
 * Gives configuration.companion_app_config_policy_hash a default of "''", two single quotes, which
 * SQL reads as an empty string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCompanionAppSettingsReplication extends SimpleUpgrader
{
    public AddCompanionAppSettingsReplication()
    {
        super(
            new DefaultValueSet.DefaultValueEntry("configuration", "companion_app_config_policy_hash", "''")
        );
    }
}
