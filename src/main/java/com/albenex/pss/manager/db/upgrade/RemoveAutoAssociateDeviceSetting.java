/*
 * Restructures settings, returning null for its auto_associate_devices column instead of a new
 * name. Every other column keeps the base class's answer.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveAutoAssociateDeviceSetting extends AbstractUpgrader{
  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "settings" );
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "settings", "auto_associate_devices" ) ) {
      return null;
    }
    return super.getRenamedColumnName(table, column);
  }
}
