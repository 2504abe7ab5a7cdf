/*
 * Schema upgrade step that drops three columns from pss_user_wifi_networks: streaming_enabled,
 * upload_enabled and docking_allowed. That table is the only one declared restructured, and the
 * column mapping returns null for each of the three.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the VT-50 streaming, upload and docking settings from user
 * WiFi networks.
 * 
 */
public class RemoveVT50SettingsFromUserWifiNetworks extends SimpleUpgrader {

  public RemoveVT50SettingsFromUserWifiNetworks() {
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Each match names the table as well as the column, so same-named columns in other tables
    // still get the superclass mapping.
    if (column.namesMatch(table, "pss_user_wifi_networks", "streaming_enabled")) {
      return null;
    } else if (column.namesMatch(table, "pss_user_wifi_networks", "upload_enabled")) {
      return null;
    } else if (column.namesMatch(table, "pss_user_wifi_networks", "docking_allowed")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("pss_user_wifi_networks");
  }
  
}
