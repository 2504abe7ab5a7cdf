/*
 * Registers ccvault_config as an added object; the constructor passes no default entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCCVaultConfig extends SimpleUpgrader {
	
	public AddCCVaultConfig() {
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("ccvault_config");
	}
}
