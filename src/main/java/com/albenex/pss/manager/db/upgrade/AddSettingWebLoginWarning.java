/*
 * Adds web_login_warning to settings with a null reference as the default passed to
 * SimpleUpgrader.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddSettingWebLoginWarning extends SimpleUpgrader {
	
	public AddSettingWebLoginWarning() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "web_login_warning", null));
	}
}
