/*
 * Drops the clipping_enabled column from settings. The settings table is listed as restructured,
 * and the rename hook returns null for that one column; every other column is passed to the base
 * class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveVideoFileClippingSetting extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "settings", "clipping_enabled"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

}
