/*
 * Gives the base upgrader one settings entry, reports_auto_delete_min_age, whose value is the
 * string "90" rather than a number.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReportsAutoDeleteMinAge extends SimpleUpgrader {

	public AddReportsAutoDeleteMinAge() {
		super(
			new DefaultValueEntry("settings", "reports_auto_delete_min_age", "90")
		);
	}
}
