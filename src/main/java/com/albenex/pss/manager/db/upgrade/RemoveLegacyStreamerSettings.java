/*
 * Schema upgrade step that removes three settings tables (remote access, mobile network and
 * ethernet network) and drops device.remote_access_settings_id. Device loses that column, so it is
 * declared both restructured and reconstrained. The column mapping returns null for the column and
 * defers every other column to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the legacy remote access, mobile network and ethernet network
 * settings objects.
 * 
 */
public class RemoveLegacyStreamerSettings extends AbstractUpgrader {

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
    if (column.namesMatch(table, "device", "remote_access_settings_id")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("remote_access_settings", 
        "mobile_network_settings", 
        "ethernet_network_settings");
  }

}
