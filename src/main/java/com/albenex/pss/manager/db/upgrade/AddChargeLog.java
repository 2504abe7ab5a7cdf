/*
 * Registers charge_log as an added object; the constructor passes no default entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddChargeLog extends SimpleUpgrader {

	public AddChargeLog() {
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("charge_log");
	}
}
