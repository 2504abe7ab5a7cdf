package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

/**
 * Removes the export job segment tables, moving each video file ID to the export job itself.
 * 
 */
public class RemoveExportJobSegments extends SimpleUpgrader {

  /**
   * Before the upgrade, find video IDs of all file, PSS and footage upload exports in progress.
   */
  @Override
  public void doPreUpgradeOperations(Sql sql) throws SQLException {
    // The temporary table is filled while the segment tables still exist, because they are removed
    // during the upgrade.
    super.doPreUpgradeOperations(sql);
    // Only unfinished jobs of the three listed profile types are captured; max() keeps one video
    // per job when a job has several segment videos.
    sql.addExecute(
          D.selectIntoTemporaryTable("export_video_ids", 
              "ej.id as export_job_id, max(ejsvf.video_file_id) as video_file_id") +
        "from export_job ej " +
        "join export_job_segment ejs on ej.id = ejs.export_job_id " +
        "join export_job_segment_video_file ejsvf on ejs.id = ejsvf.export_job_segment_id " +
        "join export_profile ep on ep.id = ej.export_profile_id " +
        "where ej.job_completion_time_stamp is null " +
        "and ep.type in (" + ExportProfileType.FILE.ordinal() + "," + ExportProfileType.PSS.ordinal() + ","+ ExportProfileType.FOOTAGE_UPLOAD.ordinal() + ") group by ej.id" );
    // Refreshes statistics on the new temporary table so the post-upgrade join by job ID plans
    // well.
    sql.addExecute( D.updateTempTableStats("export_video_ids") );
  }

  public RemoveExportJobSegments() {
    // The new video_file_id column starts null, so completed jobs and other profile types stay
    // null.
    super(new DefaultValueSet.DefaultValueEntry("export_job", "video_file_id", null));
  }

  @Override
  public String[] getNamesOfRemovedObjects() {
    return namesOfRemovedObjects("export_job_segment", "export_job_segment_video_file");
  }

  @Override
  public String[] getNamesOfReconstrainedTables() {
    return namesOfReconstrainedTables("export_job");
  }
  
  /**
   * After the upgrade, repopulate video IDs from the temporary table created before the upgrade.
   */
  @Override
  public void doPostUpgradeOperations(Sql sql) throws SQLException {
    // Runs after the base step so the new column exists before it is populated.
    super.doPostUpgradeOperations(sql);
    sql.addExecute( "update export_job set video_file_id = evi.video_file_id from " + 
        D.tmpTable("export_video_ids") + " evi where export_job.id = evi.export_job_id" );
    // The temporary table is dropped only after the copy, as the update reads from it.
    sql.addExecute( "drop table " + D.tmpTable("export_video_ids") );
  }

}
