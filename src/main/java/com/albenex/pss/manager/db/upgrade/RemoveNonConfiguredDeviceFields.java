package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes some fields from device that are only relevant in the context of 
 * a configured device (assigned device profile etc.)
 * 
 */
public class RemoveNonConfiguredDeviceFields extends AbstractUpgrader {

  /**
   * device is reconstrained because the dropped columns may carry foreign keys.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("device");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("device");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Each matched column returns null and is dropped from the rebuilt device table.
    if (column.namesMatch(table, "device", "assigned_device_profile_id")) {
      return null;
    } else if (column.namesMatch(table, "device", "shareable_key_id")) {
      return null;
    } else if (column.namesMatch(table, "device", "in_field_on_assignment")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
