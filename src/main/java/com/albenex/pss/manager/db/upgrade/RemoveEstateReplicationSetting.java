/*
 * Schema upgrade step that drops vds_replicate_estate_state from settings. Settings is the one
 * table declared restructured, and the column mapping returns null for that column while deferring
 * every other column to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the estate state replication setting.
 * 
 */
public class RemoveEstateReplicationSetting extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "settings", "vds_replicate_estate_state")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
