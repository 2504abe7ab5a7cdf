/*
 * Registers one installation_flags entry, requires_initial_setup, with the Boolean value false,
 * through the SimpleUpgrader constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRequiresInitialSetupInstallationFlag extends SimpleUpgrader
{
	public AddRequiresInitialSetupInstallationFlag()
	{
		super(
			new DefaultValueEntry("installation_flags", "requires_initial_setup", false)
		);
	}
}
