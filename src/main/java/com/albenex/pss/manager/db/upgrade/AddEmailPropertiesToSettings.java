/*
 * Sets the default for settings email_properties to '{}', the SQL literal of an empty JSON object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEmailPropertiesToSettings extends SimpleUpgrader {
	public AddEmailPropertiesToSettings() {
		super(new DefaultValueSet.DefaultValueEntry("settings", "email_properties", "'{}'"));
	}
}
