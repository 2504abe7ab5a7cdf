/*
 * Sets the default for configuration estate_auth_configuration_hash to '', the SQL literal of an
 * empty string.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddEstateAuthReplicationToSite extends SimpleUpgrader {
	public AddEstateAuthReplicationToSite() {
		super(new DefaultValueSet.DefaultValueEntry("configuration", "estate_auth_configuration_hash", "''"));
	}
}
