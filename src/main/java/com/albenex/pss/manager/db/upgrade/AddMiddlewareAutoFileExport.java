/*
 * Schema upgrade that adds settings.auto_file_export_mode, which holds a Settings.AutoExportMode
 * ordinal derived from the older boolean flags, and lists settings as restructured. Before the
 * restructure, doPreUpgradeOperations saves the derived mode into the temporary table
 * s_new_export_mode. After it, doPostUpgradeOperations copies that value into the new column and
 * drops the temporary table. The two steps must run as a pair, in that order, because the post
 * step reads the table the pre step created.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddMiddlewareAutoFileExport extends SimpleUpgrader {

    /**
     * Set by the caller to say whether the settings table being upgraded has the
     * auto_file_clearance_export_enabled column; when false, the CASE never mentions that column.
     */
    private boolean auto_file_clearance_export_enabled_exists;

    public AddMiddlewareAutoFileExport(boolean auto_file_clearance_export_enabled_exists) {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "auto_file_export_mode", Settings.AutoExportMode.NONE.ordinal())
        );
        this.auto_file_clearance_export_enabled_exists = auto_file_clearance_export_enabled_exists;
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("settings");
    }

    /**
     * Returns null for both old boolean settings columns instead of asking the base class; every
     * other column falls through to super.
     */
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "auto_file_export_enabled")) {
            return null;
        }
        if (column.namesMatch(table, "settings", "auto_file_clearance_export_enabled")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // The first true WHEN wins. With both flags true the mode is FILE_EXPORT; with only the
        // clearance flag true it is CLEARANCE_EXPORT; otherwise it is NONE.
        sql.addExecute(D.selectIntoTemporaryTable("s_new_export_mode",
                " CASE " +
                        "  WHEN auto_file_export_enabled " + D.isTrue() + " THEN " + Settings.AutoExportMode.FILE_EXPORT.ordinal() +
                        (auto_file_clearance_export_enabled_exists ? "  WHEN auto_file_clearance_export_enabled " + D.isTrue() + " THEN " + Settings.AutoExportMode.CLEARANCE_EXPORT.ordinal() : "") +
                        "  ELSE " + Settings.AutoExportMode.NONE.ordinal() + " END as auto_file_export_mode "
        ) + "from settings ");
        sql.addExecute(D.updateTempTableStats("s_new_export_mode"));
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        String new_export_mode = D.tmpTable("s_new_export_mode");
        sql.addExecute("update settings set auto_file_export_mode = (select auto_file_export_mode from " + new_export_mode + ")");
        sql.addExecute("drop table " + new_export_mode);
    }
}
