/*
 * Passes the base upgrader a single installation_flags entry, add_custom_field_url_validator,
 * paired with the Boolean value false.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddPopulateUrlCustomFieldInstallationFlag extends SimpleUpgrader
{
	public AddPopulateUrlCustomFieldInstallationFlag()
	{
		super(
			new DefaultValueEntry("installation_flags", "add_custom_field_url_validator", false)
		);
	}
}
