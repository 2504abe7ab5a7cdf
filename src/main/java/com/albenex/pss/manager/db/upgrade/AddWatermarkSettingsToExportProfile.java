/*
 * Supplies default values for the watermark_settings and apply_watermark columns when
 * export_profile is restructured, and defers to the superclass for every other column.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;
import com.google.gson.Gson;

public class AddWatermarkSettingsToExportProfile extends AbstractUpgrader {

	private static final Gson GSON = ConfigGsonBuilder.createSimpleGson();
	private static final String EXPORT_PROFILE_TABLE_NAME = "export_profile";

	@Override
	public String[] getNamesOfRestructuredTables() {
		return namesOfRestructuredTables(EXPORT_PROFILE_TABLE_NAME);
	}

	@Override
	public String getNewColumnDefault(final Table table, final Column column) {
		if (column.namesMatch(table, EXPORT_PROFILE_TABLE_NAME, "watermark_settings")) {
			// The default is a freshly constructed WatermarkSettings serialized to JSON and quoted
			// as an SQL string literal.
			return SqlUtil.sqlString(GSON.toJson(new WatermarkSettings()));
		} else if (column.namesMatch(table, EXPORT_PROFILE_TABLE_NAME, "apply_watermark")) {
			// apply_watermark holds an OptionalExportBool ordinal, so its default is the ordinal
			// of NOT_APPLICABLE written as a number.
			return String.valueOf(ExportProfile.OptionalExportBool.NOT_APPLICABLE.ordinal());
		} else {
			return super.getNewColumnDefault(table, column);
		}
	}
}
