/*
 * Upgrade step that sets defaults for three columns: pss_user external_app_username and
 * external_app_password get null, and settings external_app_config_enabled gets false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExternalAppConfig extends SimpleUpgrader {

    
    public AddExternalAppConfig() {
        super(new DefaultValueSet.DefaultValueEntry("pss_user", "external_app_username", null),
              new DefaultValueSet.DefaultValueEntry("pss_user", "external_app_password", null),
              new DefaultValueSet.DefaultValueEntry("settings", "external_app_config_enabled", false));
    }

}
