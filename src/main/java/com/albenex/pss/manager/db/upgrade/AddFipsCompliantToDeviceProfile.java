/*
 * Upgrade step that supplies a null default for device_profile.fips_compliant and overrides none
 * of the base class hooks.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddFipsCompliantToDeviceProfile extends SimpleUpgrader {
    public AddFipsCompliantToDeviceProfile() {
        super(new DefaultValueSet.DefaultValueEntry("device_profile",
                "fips_compliant", null));
    }
}
