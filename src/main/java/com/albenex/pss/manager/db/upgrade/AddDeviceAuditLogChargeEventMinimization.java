/*
 * Schema upgrade adding two installation_flags columns: a minimization flag that defaults to false
 * and a last-processed-device marker that defaults to null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddDeviceAuditLogChargeEventMinimization extends SimpleUpgrader {

	public AddDeviceAuditLogChargeEventMinimization() {
		super(
			new DefaultValueSet.DefaultValueEntry("installation_flags", "minimized_audit_log_charger_events", false),
			new DefaultValueSet.DefaultValueEntry("installation_flags", "audit_log_charger_events_last_processed_device", null)
		);
	}

}
