/*
 * Upgrade step that gives device_profile external_app_server an empty default, written as a quoted
 * SQL string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExternalAddServerToDeviceProfile extends SimpleUpgrader {

    public AddExternalAddServerToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile", "external_app_server", "''"));
    }

}
