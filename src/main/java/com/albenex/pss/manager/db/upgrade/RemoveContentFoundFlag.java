/*
 * Lists video_file as restructured and returns null for its content_found column. Every other
 * column's answer comes from the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveContentFoundFlag extends AbstractUpgrader {
  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "video_file", "content_found" ) ) {
      return null; // DROP THE COLUMN.
    }
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return super.namesOfRestructuredTables( "video_file" );
  }
}
