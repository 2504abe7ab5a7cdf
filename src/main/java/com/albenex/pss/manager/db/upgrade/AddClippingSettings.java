/*
 * Adds clipping_enabled to settings, with its default passed as the string "false" rather than a
 * Java boolean.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddClippingSettings extends SimpleUpgrader {

	public AddClippingSettings() {
		super(new DefaultValueEntry("settings", "clipping_enabled", "false"));
	}
}
