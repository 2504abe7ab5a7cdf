/*
 * Registers ccvault_sync_status as an added object; the constructor passes no default entries.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddCCVaultSyncStatus extends SimpleUpgrader {
	public AddCCVaultSyncStatus() {
		super();
	}

	@Override
	public String[] getNamesOfAddedObjects() {
		return namesOfAddedObjects("ccvault_sync_status");
	}
}
