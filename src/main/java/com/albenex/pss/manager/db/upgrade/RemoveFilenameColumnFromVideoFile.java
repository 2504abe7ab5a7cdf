/*
 * Schema upgrade step that drops the filename column from video_file. The column mapping returns
 * null for that column and defers all other columns to the superclass, and video_file is the
 * single table declared restructured.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the filename column from the video file table.
 * 
 */
public class RemoveFilenameColumnFromVideoFile extends AbstractUpgrader {

  public RemoveFilenameColumnFromVideoFile() {
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "video_file", "filename")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("video_file");
  }

}
