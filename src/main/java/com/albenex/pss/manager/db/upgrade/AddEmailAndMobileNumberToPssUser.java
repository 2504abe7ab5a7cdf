/*
 * Gives two pss_user columns, email and mobile, a null default each, so no value is set.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEmailAndMobileNumberToPssUser extends SimpleUpgrader {
	public AddEmailAndMobileNumberToPssUser() {
		super(new DefaultValueSet.DefaultValueEntry("pss_user", "email", null), new DefaultValueSet.DefaultValueEntry("pss_user", "mobile", null));
	}
}
