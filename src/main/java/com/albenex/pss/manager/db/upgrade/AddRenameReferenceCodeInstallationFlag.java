/*
 * Adds a rename_reference_code_custom_field column to installation_flags, passing false as the
 * value of its default entry.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddRenameReferenceCodeInstallationFlag extends SimpleUpgrader
{
	public AddRenameReferenceCodeInstallationFlag()
	{
		super(
				new DefaultValueSet.DefaultValueEntry("installation_flags", "rename_reference_code_custom_field", false));
	}
}
