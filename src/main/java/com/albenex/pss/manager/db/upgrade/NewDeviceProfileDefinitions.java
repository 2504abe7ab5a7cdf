/*
 * Moves each recorder profile's pre-start seconds onto the field trips and video files that used
 * it, while the schema swaps recorder_profile and the codec settings tables for device_profile.
 * Before the restructure, the pre-upgrade step copies the seconds into two temporary tables keyed
 * by field trip id and by video file id. The post-upgrade step writes them into the new
 * prerecord_secs columns and drops the temporary tables. The copy must run while recorder_profile
 * still exists, and the write-back must run after prerecord_secs has been added. The column hooks
 * decide defaults, dropped or renamed columns, and the feature_flags type change.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.AlteredColumnType;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class NewDeviceProfileDefinitions extends AbstractUpgrader {
  
  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    super.doPreUpgradeOperations(sql);
    
    // Captures one row per field trip that has an assigned recorder profile. The inner join leaves
    // out trips with no profile, so those trips later keep the prerecord_secs default of 0.
    sql.addExecute(
        "select dft.id, rp.pre_start_seconds " +
        "into temporary table prerec_secs_by_field_trip " +
        "from " +
        "  recorder_profile rp" +
        " join " +
        "  device_field_trip dft on rp.id = dft.assigned_recorder_profile_id "
    );
    
    // Reaches each video's profile through its field trip. A video whose trip has no assigned
    // profile gets no row here.
    sql.addExecute(
        "select vf.id, rp.pre_start_seconds " +
        "into temporary table prerec_secs_by_video " +
        "from " +
        "  recorder_profile rp" +
        " join " +
        "  device_field_trip dft on rp.id = dft.assigned_recorder_profile_id " +
        "  join " +
        "video_file vf on vf.device_field_trip_id = dft.id "
    );
    
    // Refreshes planner statistics on both new temporary tables before the post-upgrade updates
    // join against them.
    sql.addExecute("analyze prerec_secs_by_field_trip");
    sql.addExecute("analyze prerec_secs_by_video");
  }

  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    super.doPostUpgradeOperations(sql);
    
    // The update-from join only touches rows that have a captured value. Every other row keeps the
    // "0" default from getNewColumnDefault.
    sql.addExecute("update device_field_trip set prerecord_secs = psbft.pre_start_seconds from prerec_secs_by_field_trip psbft where psbft.id = device_field_trip.id");
    sql.addExecute("update video_file set prerecord_secs = psbft.pre_start_seconds from prerec_secs_by_video psbft where psbft.id = video_file.id");
    sql.addExecute("drop table prerec_secs_by_field_trip");
    sql.addExecute("drop table prerec_secs_by_video");
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return super.namesOfAddedObjects("device_profile");
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    // recorder_profile is listed as removed, which is why its pre_start_seconds has to be copied
    // out in doPreUpgradeOperations first.
    return super.namesOfRemovedObjects(
        "device_field_trip_codec_settings",
        "device_codec_settings",
        "codec_settings",
        "recorder_profile");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return super.namesOfReconstrainedTables(
        "device",
        "device_field_trip",
        "video_file");
  }

  @Override
  public String[] getNamesOfRestructuredTables() {
    return super.namesOfRestructuredTables(
        "device",
        "video_file",
        "device_field_trip",
        "settings"); 
  }
  
  /**
   * The "0" defaults give every existing field trip and video a prerecord_secs value before the
   * post-upgrade copy overwrites the matched rows. assigned_device_profile_id gets null instead of
   * an expression.
   */
  @Override
  public String getNewColumnDefault(Table table, Column column) {
    if ( column.namesMatch( table, "device", "assigned_device_profile_id" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "video_file", "prerecord_secs" ) ) {
      return "0";
    }
    else if ( column.namesMatch( table, "device_field_trip", "prerecord_secs" ) ) {
      return "0";
    }
    return super.getNewColumnDefault(table, column);
  }
  
  /**
   * Returns null for each listed old column. feature_flags is the only one given a new name,
   * auto_reassign. Any other column falls through to the base class.
   */
  @Override
  public String getRenamedColumnName(Table table, Column column) {
    if ( column.namesMatch( table, "device", "assigned_recorder_profile_id" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "device_field_trip", "start_time_stamp" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "device_field_trip", "assigned_recorder_profile_id" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "device_field_trip", "rtsp_credentials" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "device_field_trip", "end_time_stamp" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "device_field_trip", "feature_flags" ) ) {
      return "auto_reassign";
    }
    else if ( column.namesMatch( table, "device_field_trip", "video_encryption_key" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "settings", "thumbnails_preview_enabled" ) ) {
      return null;
    }
    else if ( column.namesMatch( table, "video_file", "device_field_trip_id" ) ) {
      return null;
    }
    else {
      return super.getRenamedColumnName(table, column);
    }
  }
  
  @Override
  public AlteredColumnType getAlteredColumnType(Table table, Column column) {
    // Keyed on the old column name, as in getRenamedColumnName. The using clause turns any nonzero
    // flags value into true: 4 becomes true and 0 becomes false.
    if ( column.namesMatch( table, "device_field_trip", "feature_flags" ) ) {
      return new AlteredColumnType.Bool( table, column, "using (feature_flags <> 0)" );
    }
    
    return super.getAlteredColumnType(table, column);
  }
}
