/*
 * Registers false as the default for password_complexity disable_admin_password_expiry through a
 * single default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDisableAdminPasswordExpiry extends SimpleUpgrader {
	public AddDisableAdminPasswordExpiry() {
		super(new DefaultValueSet.DefaultValueEntry("password_complexity", "disable_admin_password_expiry", false));
	}
}
