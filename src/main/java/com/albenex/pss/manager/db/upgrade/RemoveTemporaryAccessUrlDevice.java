/*
 * Schema upgrade step that drops device_id from temporary_access_url. That table is declared both
 * restructured and reconstrained, since it loses a column, and the column mapping returns null for
 * device_id while deferring other columns to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the device column from the temporary access URL table
 * 
 */
public class RemoveTemporaryAccessUrlDevice extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "temporary_access_url", "device_id")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("temporary_access_url");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("temporary_access_url");
  }

}
