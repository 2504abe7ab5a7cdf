/*
 * Schema upgrade step that drops recontain_to_mp4 from settings, the one restructured table. The
 * column mapping returns null for that column and hands every other column to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the recontain-to-MP4 setting.
 * 
 */
public class RemoveRecontainToMp4Setting extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch(table, "settings", "recontain_to_mp4") ) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }

}
