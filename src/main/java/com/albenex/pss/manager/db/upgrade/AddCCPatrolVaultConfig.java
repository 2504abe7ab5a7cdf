/*
 * Adds cc_patrol_vault_config to settings, with its default passed as a quoted SQL string literal
 * rather than null.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet.DefaultValueEntry;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCCPatrolVaultConfig extends SimpleUpgrader {

	public AddCCPatrolVaultConfig() {
		super(new DefaultValueEntry("settings", "cc_patrol_vault_config", "''"));		
	}
}
