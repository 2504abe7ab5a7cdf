/*
 * Adds the added_defaultx100x200button_action flag to installation_flags, with false as its only
 * SimpleUpgrader default-value entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddX100X200DefaultActionInstallationFlag extends SimpleUpgrader
	{
	public AddX100X200DefaultActionInstallationFlag()
		{
		super(
				new DefaultValueSet.DefaultValueEntry("installation_flags", "added_defaultx100x200button_action", false)
				);
		}
	}
