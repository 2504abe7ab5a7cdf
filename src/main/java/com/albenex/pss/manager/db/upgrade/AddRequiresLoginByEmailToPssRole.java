/*
 * Adds a requires_login_by_email column to pss_role by handing SimpleUpgrader one default entry
 * whose value is false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRequiresLoginByEmailToPssRole extends SimpleUpgrader {

	public AddRequiresLoginByEmailToPssRole() {
		super(new DefaultValueSet.DefaultValueEntry("pss_role","requires_login_by_email", false));
	}
}
