/*
 * Schema upgrade step that drops three web logo and stream columns from settings, the one
 * restructured table. The column mapping returns null for any of them and defers other columns to
 * the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes some no-longer-used web logo stream settings.
 * 
 */
public class RemoveOldWebLogoStreamFields extends AbstractUpgrader {

  public RemoveOldWebLogoStreamFields() {
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // A single combined condition covers all three columns, since each is dropped in the same way.
    if (column.namesMatch(table, "settings", "web_logo") ||
        column.namesMatch(table, "settings", "web_logo_path") ||
        column.namesMatch(table, "settings", "web_stream_throttle_size")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
