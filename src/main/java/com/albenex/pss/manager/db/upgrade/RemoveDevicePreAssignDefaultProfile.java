/*
 * Restructures and reconstrains the device table. It returns null for pre_assign_device_profile_id
 * instead of a new name, and every other column goes to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveDevicePreAssignDefaultProfile extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "device", "pre_assign_device_profile_id" ) ) {
      return null; // We should remove this column.
    }
    return super.getRenamedColumnName(table, column);
  }
  
  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "device" );
  }
  
  /**
   * Device is also listed as reconstrained, alongside being restructured.
   */
  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables( "device" );
  }
}
