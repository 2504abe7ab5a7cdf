/*
 * Schema upgrade step that drops mobile_app_network from both wifi_profile_network and
 * pss_user_wifi_networks. Both tables are declared restructured, and the column mapping returns
 * null for the column in either table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the old mobile app network flag from the WiFi network tables.
 * 
 */
public class RemoveOldMobileApp extends AbstractUpgrader {

  public RemoveOldMobileApp() {
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("wifi_profile_network", "pss_user_wifi_networks");
  }

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "wifi_profile_network", "mobile_app_network")) {
      return null;
    } else if (column.namesMatch(table, "pss_user_wifi_networks", "mobile_app_network")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

}
