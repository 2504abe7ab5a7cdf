/*
 * Registers one settings entry, require_incident_deletion_reason, with the string "false", not the
 * Boolean false that other upgraders here pass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRequireIncidentDeletionReason extends SimpleUpgrader {
	public AddRequireIncidentDeletionReason() {
		super(
			new DefaultValueEntry("settings", "require_incident_deletion_reason", "false")
		);
	}
}
