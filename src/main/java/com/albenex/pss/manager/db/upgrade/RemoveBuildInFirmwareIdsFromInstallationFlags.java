/*
 * Restructures installation_flags and returns null for its two built-in firmware id columns
 * instead of new names. Any other column, including same-named columns in other tables, falls
 * through to the base class.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

public class RemoveBuildInFirmwareIdsFromInstallationFlags extends AbstractUpgrader {
  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "installation_flags" );
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "installation_flags", "built_in_firmware_id" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "installation_flags", "built_in_dock_controller_firmware_id" ) ) {
      return null;
    }
    else {
      return super.getRenamedColumnName(table, column);
    }
  }
}
