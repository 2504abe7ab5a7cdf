/*
 * Schema upgrade step that drops rtsp_audio_codec from wifi_profile. That table is the only one
 * declared restructured, and the column mapping returns null for the column while deferring the
 * rest to the superclass.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Table;

/**
 * Removes the RTSP audio codec from the WiFi profile table.
 * 
 */
public class RemoveRtspAudioCodecFromWifiProfile extends AbstractUpgrader {

  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if (column.namesMatch(table, "wifi_profile", "rtsp_audio_codec")) {
      return null;
    } else {
      return super.getRenamedColumnName(table, column);
    }
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables("wifi_profile");
  }

}
