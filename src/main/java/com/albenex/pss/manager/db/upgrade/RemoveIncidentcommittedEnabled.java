/*
 * Schema upgrade step that drops incident_committal_enabled from settings. Settings is declared
 * restructured, and the column mapping returns null for that column while every other column goes
 * to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the incident committal enabled setting.
 * 
 */
public class RemoveIncidentcommittedEnabled extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "settings", "incident_committal_enabled")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
