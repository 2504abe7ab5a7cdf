/*
 * Drops the min_cts and next_cts columns from video_file. The table is listed as restructured, and
 * the rename hook returns null for those two columns; all other columns are passed to the base
 * class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveVideoFileCtsFields extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("video_file");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "video_file", "min_cts"))
      return null;
    if (column.namesMatch(table, "video_file", "next_cts"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

}
