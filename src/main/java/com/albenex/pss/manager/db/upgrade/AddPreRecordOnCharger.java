/*
 * Gives the base upgrader one recorder_profile entry, pre_record_on_charger, paired with the
 * Boolean value false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPreRecordOnCharger extends SimpleUpgrader {

	public AddPreRecordOnCharger() {
		super (
			new DefaultValueEntry("recorder_profile", "pre_record_on_charger", false)
		);
	}
}
