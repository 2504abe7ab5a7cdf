/*
 * Adds time_shutdown to charge_log, with existing rows defaulting to "0".
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddChargeLogTimeShutdown extends SimpleUpgrader {

	public AddChargeLogTimeShutdown() {
		super(new DefaultValueEntry("charge_log", "time_shutdown", "0"));
	}
}
