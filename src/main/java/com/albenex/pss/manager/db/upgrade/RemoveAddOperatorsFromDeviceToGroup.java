/*
 * Restructures pss_group by returning null for its add_operators_from_device column instead of a
 * new name. Every other column goes to the base class. Like any SimpleUpgrader subclass here, it
 * passes no default values to the constructor.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

public class RemoveAddOperatorsFromDeviceToGroup extends SimpleUpgrader {
  public RemoveAddOperatorsFromDeviceToGroup() {
    super();
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "pss_group", "add_operators_from_device" ) ) {
      return null;
    }
    else {
      return super.getRenamedColumnName( table, column );
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "pss_group" );
  }
}
