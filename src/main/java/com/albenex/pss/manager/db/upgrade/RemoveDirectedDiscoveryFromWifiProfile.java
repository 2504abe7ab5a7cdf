/*
 * Schema upgrade step that drops three RTSP discovery columns from wifi_profile, the only table it
 * declares restructured. The column mapping returns null for each of the three and hands any other
 * column to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes directed video discovery fields from WiFi profile table.
 * 
 */
public class RemoveDirectedDiscoveryFromWifiProfile extends AbstractUpgrader {

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("wifi_profile");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Each check names both the table and the column, so a column with the same name in another
    // table keeps its superclass mapping.
    if (column.namesMatch(table, "wifi_profile", "rtsp_discovery_mode")) {
      return null;
    } else if (column.namesMatch(table, "wifi_profile", "rtsp_advertise_to_host")) {
      return null;
    } else if (column.namesMatch(table, "wifi_profile", "rtsp_advertise_to_port")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
