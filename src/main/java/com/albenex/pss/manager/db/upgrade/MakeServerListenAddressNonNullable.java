/*
 * Makes settings.server_listen_port and server_public_port non-nullable by filling their nulls
 * before settings is reconstrained.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MakeServerListenAddressNonNullable extends AbstractUpgrader {

	/**
	 * The updates are queued before the superclass step, so no null remains when the constraints
	 * change. A missing listen port takes InitSettings.defaultWebserverPort(), and a missing
	 * public port becomes 0.
	 */
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		sql.addExecute("update settings set server_listen_port = "+InitSettings.defaultWebserverPort()+" where server_listen_port is null");
		sql.addExecute("update settings set server_public_port = 0 where server_public_port is null");
		super.doPreUpgradeOperations(sql);
	}
	
	
	@Override
	public String[] getNamesOfReconstrainedTables() {
		return namesOfReconstrainedTables("settings");
	}

}
