/*
 * Schema upgrade step that drops one title page background column from each of two tables,
 * settings and export_job, which are both declared restructured. It extends SimpleUpgrader and is
 * marked ComposableUpgrader. Its column mapping returns null for the two dropped columns and
 * defers the rest to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.ComposableUpgrader;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the title page background file name columns from the settings
 * and export job tables.
 * 
 */
public class RemoveExportBackgrounds extends SimpleUpgrader implements
    ComposableUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings", "export_job");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // The dropped column has a different name in each table (settings carries a dvd_ prefix), so
    // each table needs its own match.
    if (column.namesMatch(table, "export_job", "title_page_background_file_name")) {
      return null;
    } else if (column.namesMatch(table, "settings", "dvd_title_page_background_file_name")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
