/*
 * Converts eleven columns across six tables to a Text type. The tables listed for restructuring
 * are exactly the ones holding those columns.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class ChangeVarcharToText3 extends AbstractUpgrader
	{
	@Override
	public String[] getNamesOfRestructuredTables()
		{
		return namesOfRestructuredTables(
			"api_key",
			"codec_settings",
			"configuration",
			"custom_field_conditions",
			"feature_licence",
			"settings"
			);
		}

	/**
	 * Matching is by table and column pair: settings.maps_api_key is converted, but a maps_api_key
	 * column in another table would not be. When adding a pair for a new table, keep the
	 * restructured-table list in step.
	 */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable, Column col)
		{
		return col.namesMatch(newTable, "api_key", "key") ||
		       col.namesMatch(newTable, "api_key", "name") ||
		       col.namesMatch(newTable, "api_key", "secret") ||
		       col.namesMatch(newTable, "codec_settings", "vcodec") ||
		       col.namesMatch(newTable, "codec_settings", "v2codec") ||
		       col.namesMatch(newTable, "configuration", "key_configuration_hash") ||
		       col.namesMatch(newTable, "custom_field_conditions", "text") ||
		       col.namesMatch(newTable, "feature_licence", "company_name") ||
		       col.namesMatch(newTable, "feature_licence", "password") ||
		       col.namesMatch(newTable, "settings", "maps_api_key") ||
		       col.namesMatch(newTable, "settings", "web_login_warning")
				?	new AlteredColumnType.Text(newTable, col)
				:	super.getAlteredColumnType(newTable, col);
		}
	}
