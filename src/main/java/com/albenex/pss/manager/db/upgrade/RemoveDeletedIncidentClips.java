/*
 * Drops the deletion timestamp from incident_video_clip after removing the clips that had one.
 * Each affected video file's latest clip deletion time is kept as a row in the new
 * incident_video_file_removal table. The pre-upgrade step selects the qualifying clips into
 * dead_clips and collects per-file times into tmp_ivfr. It then deletes the clips and their file
 * links. The post-upgrade step copies tmp_ivfr into the new table, which is listed as added, and
 * drops it.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class RemoveDeletedIncidentClips extends AbstractUpgrader {
  @Override
  public void doPostUpgradeOperations( Sql sql ) throws SQLException {
    // Each saved file gets a fresh id and version 0.
    sql.addExecute(
        "insert into incident_video_file_removal (id, version, video_file_id, removed_from_incident_time) " +
        "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, video_file_id, removed_from_incident_time " +
        "from " + D.tmpTable("tmp_ivfr") );
    sql.addExecute( "drop table " + D.tmpTable("tmp_ivfr") );
    super.doPostUpgradeOperations( sql );
  }

  @Override
  public void doPreUpgradeOperations( Sql sql ) throws SQLException {
    // A deleted clip qualifies when its incident is not deleted, or when its own deletion time
    // falls between the two bounds built from the incident's deletion time with offsets -1 and 1.
    sql.addExecute(
        D.selectIntoTemporaryTable( "dead_clips", "ivc.id" ) +
        " from " +
        "   incident i join " +
        "   incident_video_clip ivc on i.id = ivc.incident_id " +
        "where " +
        "ivc.deletion_time_stamp is not null " +
        "and " +
        "(i.deletion_time_stamp is null or ivc.deletion_time_stamp between ("+D.addSeconds("i.deletion_time_stamp", -1)+") " +
        "AND ("+D.addSeconds("i.deletion_time_stamp", 1)+"))" );
    sql.addExecute( D.updateTempTableStats( "dead_clips" ) );

    // Groups by video file, so a file linked to several dead clips gets one row with the latest
    // deletion time. For example, deletions at t1 and t2 give one row holding t2.
    sql.addExecute(
      D.selectIntoTemporaryTable( "tmp_ivfr", "ivcf.video_file_id, max(ivc.deletion_time_stamp) as removed_from_incident_time" ) +
      " from " +
      "   incident_video_clip ivc join " +
      "   incident_video_clip_file ivcf on ivc.id = ivcf.incident_video_clip_id " +
      "where ivc.id in (select id from " + D.tmpTable("dead_clips") + ") " +
      " group by ivcf.video_file_id");
    sql.addExecute( D.updateTempTableStats( "tmp_ivfr" ) );

    // Link rows are deleted before the clips they point to.
    sql.addExecute( "delete from incident_video_clip_file where incident_video_clip_id in (select id from " + D.tmpTable("dead_clips") + ")" );
    sql.addExecute( "delete from incident_video_clip where id in (select id from " + D.tmpTable("dead_clips") + ")" );
    sql.addExecute( "drop table " + D.tmpTable("dead_clips") );
    super.doPreUpgradeOperations( sql );
  }

  @Override
  public String[] getNamesOfAddedObjects() {
    return namesOfAddedObjects( "incident_video_file_removal" );
  }
  
  @Override
  public String[] getNamesOfRestructuredTables() {
    return namesOfRestructuredTables( "incident_video_clip" );
  }
  
  @Override
  public String getRenamedColumnName(Table table, Column column) {
    // Returns null for the column whose values were read in doPreUpgradeOperations.
    if ( column.namesMatch( table, "incident_video_clip", "deletion_time_stamp" ) ) {
      return null;
    }
    
    return super.getRenamedColumnName(table, column);
  }
}
