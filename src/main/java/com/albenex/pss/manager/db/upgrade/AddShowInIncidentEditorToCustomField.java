/*
 * Adds show_in_incident_editor to custom_field, with the default taken from D._false() rather than
 * a Java boolean literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddShowInIncidentEditorToCustomField extends SimpleUpgrader {
	
	public AddShowInIncidentEditorToCustomField() {
		super(new DefaultValueSet.DefaultValueEntry("custom_field", "show_in_incident_editor", D._false()));
	}
}
