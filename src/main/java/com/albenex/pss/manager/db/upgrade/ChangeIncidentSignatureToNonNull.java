/*
 * Reconstrains incident only when the old schema has a nullable signature column, first replacing
 * null signatures with an empty string. Both overrides consult upgradeRequired, so the update and
 * the reconstraint happen together or not at all.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class ChangeIncidentSignatureToNonNull extends AbstractUpgrader
	{
	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException
		{
		super.doPreUpgradeOperations(sql);

		if (upgradeRequired())
			sql.addExecute(
				"update incident " +
				  "set signature = '' " +
				"where signature is null");
		}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public String[] getNamesOfReconstrainedTables()
		{
		return upgradeRequired()
				? namesOfReconstrainedTables("incident")
				: super.getNamesOfReconstrainedTables();
		}
	
	/**
	 * Returns false when the old schema lacks the incident table or its signature column, so
	 * missing objects mean no update and no reconstraint.
	 */
	private boolean upgradeRequired()
		{
		final Table oldTable = oldSchema.getTables().get("incident");
		if (oldTable == null)
			return false;

		final Column oldCol = oldTable.getColumns().get("signature");
		if (oldCol == null)
			return false;

		return oldCol.isNullable();
		}
	}
