/*
 * Renames battery_conditioningvb300 in settings to partial_charge_battery. Returning a string
 * keeps the column under the new name, while settings is listed as restructured so the hook is
 * consulted.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameBatteryConditioningToPartialCharging extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "settings", "battery_conditioningvb300"))
      return "partial_charge_battery";
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("settings");
  }

}
