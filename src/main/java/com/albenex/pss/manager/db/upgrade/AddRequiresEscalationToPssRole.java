/*
 * Gives the base upgrader one pss_role entry, requires_escalation, paired with the Boolean value
 * false at construction.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRequiresEscalationToPssRole extends SimpleUpgrader {

	public AddRequiresEscalationToPssRole() {
		super(
			new DefaultValueEntry("pss_role", "requires_escalation", false)
		);
	}
}
