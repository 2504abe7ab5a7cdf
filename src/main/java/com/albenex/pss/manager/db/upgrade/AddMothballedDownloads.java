/*
 * Schema upgrade that adds settings.enable_mothballed_downloads with default true and lists
 * settings as a reconstrained table. Before the base pre-upgrade step, it fills in null
 * download_throttle_size values.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddMothballedDownloads extends SimpleUpgrader {

    public AddMothballedDownloads() {
        super(
                new DefaultValueSet.DefaultValueEntry("settings", "enable_mothballed_downloads", true)
        );
    }

    /**
     * Returns null for download_write_buffer_size and broadcast_address instead of asking the base
     * class; every other column falls through to super.
     */
    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "download_write_buffer_size")) {
            return null;
        }
        if (column.namesMatch(table, "settings", "broadcast_address")) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("settings");
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Queued before super.doPreUpgradeOperations, so no null download_throttle_size is left
        // when the base step and the reconstraint run.
        sql.addExecute("update settings set download_throttle_size = 520000000 where download_throttle_size is null");
        super.doPreUpgradeOperations(sql);
    }
}
