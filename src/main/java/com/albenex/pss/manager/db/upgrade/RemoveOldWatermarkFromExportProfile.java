/*
 * Replaces the export_profile watermark column with apply_watermark and a watermark_settings JSON.
 * The pre-upgrade step copies each profile's id and old watermark state into a temporary table,
 * because the restructure drops the old column. The post-upgrade step copies the state into
 * apply_watermark. It then sets a default text watermark configuration on profiles whose old state
 * was YES, YES_EDITABLE or NO_EDITABLE, and drops the temporary table. The pre-upgrade step must
 * run before the restructure, and the post-upgrade step after it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.util.SqlUtil;

import java.sql.SQLException;
import java.util.List;

public class RemoveOldWatermarkFromExportProfile extends AbstractUpgrader {

    private static final String EXPORT_PROFILE_TABLE_NAME = "export_profile";
    private static final String OLD_WATERMARK_COLUMN_NAME = "watermark";
    private static final String NEW_WATERMARK_COLUMN_NAME = "apply_watermark";
    private static final String WATERMARK_SETTINGS_COLUMN_NAME = "watermark_settings";
    private static final String TEMP_TABLE_NAME = "watermark_state_tmp";

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(EXPORT_PROFILE_TABLE_NAME);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, EXPORT_PROFILE_TABLE_NAME, OLD_WATERMARK_COLUMN_NAME)) {
            return null;
        }

        return super.getRenamedColumnName(table, column);
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // The snapshot is queued after the superclass's pre-upgrade steps, but it must still run
        // while export_profile has its watermark column.
        super.doPreUpgradeOperations(sql);

        // Create tmp table of export profile id to watermark state in the old table.
        sql.addExecute(
                D.selectIntoTemporaryTable(TEMP_TABLE_NAME, "ep.id AS ep_id, ep.watermark AS ep_watermark_state ") +
                        "FROM export_profile ep"
        );

        sql.addExecute(
                D.updateTempTableStats(TEMP_TABLE_NAME)
        );
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        // Both updates and the final DROP use this same resolved name, so they act on the table
        // the pre-upgrade step filled.
        String tmpTable = D.tmpTable(TEMP_TABLE_NAME);

        // Copy watermark state from tmp table into new table
        String copyWatermarkStateQuery = "UPDATE " + EXPORT_PROFILE_TABLE_NAME +
                " SET " + NEW_WATERMARK_COLUMN_NAME + " = tmp.ep_watermark_state" +
                " FROM " + tmpTable + " tmp " +
                "WHERE " + EXPORT_PROFILE_TABLE_NAME + ".id = tmp.ep_id";
        sql.addExecute(copyWatermarkStateQuery);

        // First construct watermark settings with a single text watermark entry
        WatermarkProfileConfig.WatermarkConfig config = new WatermarkProfileConfig.WatermarkConfig(
                WatermarkProfileConfig.WatermarkConfigType.TEXT,
                new WatermarkProfileConfig.WatermarkConfigStyle(
                        WatermarkProfileConfig.WatermarkConfigFontSize.MEDIUM,
                        "#00FFFF",
                        WatermarkProfileConfig.WatermarkConfigStyle.ofDefault().fontOpacity(),
                        0
                ),
                WatermarkProfileConfig.WatermarkConfigPosition.TOP_LEFT,
                List.of("{signature}")
        );

        // One entry: medium text at the top left, showing the {signature} placeholder.
        WatermarkProfileConfig profileConfig = new WatermarkProfileConfig(List.of(config));

        WatermarkSettings settings = new WatermarkSettings();
        settings.enabled = true;
        settings.setConfiguration(profileConfig);

        // Append watermark settings to old watermark states
        String settingsJson = SqlUtil.sqlString(JsonUtil.serialize(settings));
        // The IN list is built from enum ordinals, so the old column is taken to store ordinals.
        // Reordering OptionalExportBool would change which rows match. Rows in any other state
        // keep their watermark_settings unchanged.
        String setWatermarkSettingsQuery = "UPDATE " + EXPORT_PROFILE_TABLE_NAME +
                " SET " + WATERMARK_SETTINGS_COLUMN_NAME + " = " + settingsJson +
                " FROM " + tmpTable + " tmp " +
                "WHERE " + EXPORT_PROFILE_TABLE_NAME + ".id = tmp.ep_id AND tmp.ep_watermark_state IN (" +
                ExportProfile.OptionalExportBool.YES.ordinal() + "," +
                ExportProfile.OptionalExportBool.YES_EDITABLE.ordinal() + "," +
                ExportProfile.OptionalExportBool.NO_EDITABLE.ordinal() + ")";
        sql.addExecute(setWatermarkSettingsQuery);

        // Drop the temp table created in the pre-upgrade
        sql.addExecute("DROP TABLE " + tmpTable);
    }
}
