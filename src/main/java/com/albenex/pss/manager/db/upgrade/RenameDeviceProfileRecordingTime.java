/*
 * Rebuilds device_profile with two changes: stored_max_seconds is renamed to
 * max_recording_file_duration_seconds, and stored_min_seconds is dropped by returning null. All
 * other columns are passed to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RenameDeviceProfileRecordingTime extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "device_profile", "stored_max_seconds"))
      return "max_recording_file_duration_seconds";
    if (column.namesMatch(table, "device_profile", "stored_min_seconds"))
      return null;
    return super.getRenamedColumnName(table, column);
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("device_profile");
  }

}
