/*
 * Schema upgrade step that drops file_space_access_direct from settings. Settings is the one table
 * declared restructured, and the column mapping returns null for that column while handing every
 * other column to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the direct file space access setting.
 * 
 */
public class RemoveDirectFileSpaceAccessSetting extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "settings", "file_space_access_direct")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
