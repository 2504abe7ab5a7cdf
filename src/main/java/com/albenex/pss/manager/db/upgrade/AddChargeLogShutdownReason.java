/*
 * Adds shutdown_reason to charge_log; existing rows default to the quoted SQL string holding a
 * single dash.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddChargeLogShutdownReason extends SimpleUpgrader {
	public AddChargeLogShutdownReason() {
		super(new DefaultValueEntry("charge_log", "shutdown_reason", "'-'"));
	}
}
