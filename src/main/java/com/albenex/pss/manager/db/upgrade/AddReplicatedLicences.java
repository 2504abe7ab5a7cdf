/*
 * Passes four entries to the base: cvm_licence_validation_hash and cvm_licences_hash on
 * configuration, and from_cvm as false and cvm_validation_info on pss_licence_record. The three
 * text entries all use the same quoted string literal.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddReplicatedLicences extends SimpleUpgrader
{
	public AddReplicatedLicences()
	{
		super(
			new DefaultValueEntry("configuration", "cvm_licence_validation_hash", "''"),
			new DefaultValueEntry("configuration", "cvm_licences_hash", "''"),
			new DefaultValueEntry("pss_licence_record", "from_cvm", false),
			new DefaultValueEntry("pss_licence_record", "cvm_validation_info", "''")
		);
	}
}
