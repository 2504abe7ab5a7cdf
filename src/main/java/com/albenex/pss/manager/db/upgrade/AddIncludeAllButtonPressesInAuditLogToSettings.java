/*
 * Schema upgrader that registers false as the default for
 * settings.include_all_button_presses_in_audit_log.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddIncludeAllButtonPressesInAuditLogToSettings extends SimpleUpgrader {

	public AddIncludeAllButtonPressesInAuditLogToSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "include_all_button_presses_in_audit_log", false));
	}

}
