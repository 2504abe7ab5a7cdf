/*
 * Sets the default for settings auto_delete_exports to false and for keep_exports_for_secs to 60 *
 * 60 * 24 * 14 = 1,209,600 seconds, which is fourteen days.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddExportDeletionPolicy extends SimpleUpgrader {
	public AddExportDeletionPolicy() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "auto_delete_exports", false),
			  new DefaultValueSet.DefaultValueEntry("settings", "keep_exports_for_secs", 60L * 60L * 24L * 14L));
	}
}
