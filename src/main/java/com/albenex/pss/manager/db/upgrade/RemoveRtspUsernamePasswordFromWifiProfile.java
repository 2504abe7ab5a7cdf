/*
 * Schema upgrade step that drops three RTSP credential columns from wifi_profile and then bumps
 * every profile's global_version. The column mapping returns null for rtsp_user_name,
 * rtsp_password and rtsp_require_credentials. The post-upgrade hook runs the superclass's work
 * first and then the increment.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/**
 * Removes the RTSP username, password and credentials requirement from the
 * WiFi profile, then bumps the global version of every WiFi profile.
 * 
 */
public class RemoveRtspUsernamePasswordFromWifiProfile extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "wifi_profile", "rtsp_user_name")) {
      return null;
    } else if (column.namesMatch(table, "wifi_profile", "rtsp_password")) {
      return null;
    } else if (column.namesMatch(table, "wifi_profile", "rtsp_require_credentials")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("wifi_profile");
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);
    // There is no where clause, so every row moves up by one; for example, a profile at version 4
    // becomes 5.
    sql.addExecute( "update wifi_profile set global_version = global_version + 1" );
  }

}
