/*
 * Schema upgrade step that drops export_log from export_job. That table is declared restructured,
 * and the column mapping returns null for export_log while all other columns fall through to the
 * superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the export log column from the export job table.
 * 
 */
public class RemoveExportJobLog extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("export_job");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch(table, "export_job", "export_log") ) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
