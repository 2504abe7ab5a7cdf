/*
 * Removes eight columns from video_file: the x, y, width and height of the crop rectangle and of
 * the burn rectangle. video_file is the only restructured table, so only its columns reach the
 * rename hook below.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveVideoFileCropBurnRects extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Each match returns null instead of a new name, so that column is not carried into the
    // rebuilt table. Any column not named here is passed to the base class.
    if (column.namesMatch(table, "video_file", "crop_x"))
      return null;
    if (column.namesMatch(table, "video_file", "crop_y"))
      return null;
    if (column.namesMatch(table, "video_file", "crop_width"))
      return null;
    if (column.namesMatch(table, "video_file", "crop_height"))
      return null;
    if (column.namesMatch(table, "video_file", "burn_x"))
      return null;
    if (column.namesMatch(table, "video_file", "burn_y"))
      return null;
    if (column.namesMatch(table, "video_file", "burn_width"))
      return null;
    if (column.namesMatch(table, "video_file", "burn_height"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("video_file");
  }

}
