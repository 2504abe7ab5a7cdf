/*
 * Upgrade step giving settings.device_security_admin_password_hashed a non-null default, written
 * as the quoted SQL literal '' rather than null or a plain Java value.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceSecurityAdminPasswordHashed extends SimpleUpgrader {
    public AddDeviceSecurityAdminPasswordHashed() {
        super(new DefaultValueSet.DefaultValueEntry("settings",
                "device_security_admin_password_hashed", "''"));
    }
}
