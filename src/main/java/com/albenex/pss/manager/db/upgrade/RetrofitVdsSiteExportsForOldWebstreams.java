/*
 * Creates a vds_site_export row, marked with the web-stream export profile, for each vds_video
 * that is not deleted and has no export row yet. The pre-upgrade hook copies each such video's id
 * and export_signature into the temporary table video_export_ids. The post-upgrade hook joins that
 * copy back to vds_video to build the export rows and then drops it, so the pre-upgrade hook must
 * run first.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteTaskState;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

/**
 * Each existing webstream becomes an vds_site_export record if it does not
 * have one already.
 *
 */
public class RetrofitVdsSiteExportsForOldWebstreams extends AbstractUpgrader {
    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        super.doPreUpgradeOperations(sql);
        // Deleted videos are left out of the copy, and the later insert inner-joins on it, so
        // deleted videos get no export row. The copy keeps export_signature, which
        // getRenamedColumnName below answers with null for vds_video.
        String createAnalysis = "select id, export_signature into temporary table video_export_ids from vds_video where state <> " + VdsSiteTaskState.DELETED.ordinal();
        sql.addExecute(createAnalysis);
    }
    
    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);

        // Refreshes the planner statistics for the freshly filled temporary table before the
        // insert joins it.
        sql.addExecute("analyze video_export_ids");
        
        // Enum ordinals are spliced into the SQL as plain numbers, so reordering the
        // VdsSiteTaskState or VdsSiteExportState constants changes what each CASE matches.
        // completion_time_stamp is set only for READY or ERR videos. The state CASE maps
        // REQUESTED, QUEUED and RETRYING to QUEUED, PROCESSING and PROCESSED to EXPORTING,
        // UPLOADING to UPLOADING, READY to COMPLETE, and any other state to FAILED. site_id takes
        // the video's client_account_id. The not-in clause keeps a rerun from adding a second row
        // for a video.
        String upgrade = 
                  "insert into vds_site_export ("
                + "  id, version,"
                + "  completion_time_stamp,"
                + "  created_at_site, created_by, creation_time_stamp,"
                + "  export_fail_code, export_profile, incremental, percent_processed,"
                + "  signature,"
                + "  site_export_signature,"
                + "  state,"
                + "  status_message, site_id, video_id) select "
                + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, "
                + " CASE WHEN vid.state = " + VdsSiteTaskState.READY.ordinal() + " OR vid.state = " + VdsSiteTaskState.ERR.ordinal() + " THEN vid.creation_time_stamp ELSE NULL END, "
                + " TRUE, vid.created_by, vid.creation_time_stamp, "
                + " vid.export_fail_code, " + ExportProfileType.WEB_STREAM.ordinal() + ", FALSE, vid.percent_processed, "
                + " vid.signature, "
                + " vex.export_signature, "
                + " CASE "
                    + "   WHEN vid.state = " + VdsSiteTaskState.REQUESTED.ordinal()  + " THEN " + VdsSiteExport.VdsSiteExportState.QUEUED.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.QUEUED.ordinal()     + " THEN " + VdsSiteExport.VdsSiteExportState.QUEUED.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.PROCESSING.ordinal() + " THEN " + VdsSiteExport.VdsSiteExportState.EXPORTING.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.PROCESSED.ordinal()  + " THEN " + VdsSiteExport.VdsSiteExportState.EXPORTING.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.RETRYING.ordinal()   + " THEN " + VdsSiteExport.VdsSiteExportState.QUEUED.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.UPLOADING.ordinal()  + " THEN " + VdsSiteExport.VdsSiteExportState.UPLOADING.ordinal()
                    + "   WHEN vid.state = " + VdsSiteTaskState.READY.ordinal()      + " THEN " + VdsSiteExport.VdsSiteExportState.COMPLETE.ordinal()
                    + " ELSE " + VdsSiteExport.VdsSiteExportState.FAILED.ordinal()
                    + " END, "
                + " vid.error_message, vid.client_account_id, vid.id "
                + "from "
                + "  vds_video vid "
                + "    join "
                + "  video_export_ids vex on vid.id = vex.id "
                + "where "
                + "  vid.id not in (select video_id from vds_site_export)";
        sql.addExecute(upgrade);
        
        // Dropped right after the insert, which is its only reader.
        sql.addExecute("drop table video_export_ids");
    }
    
    @Override
    public String[] getNamesOfRestructuredTables() {
        // Both tables are listed because getRenamedColumnName below answers for columns of each.
        return namesOfRestructuredTables("export_job", "vds_video");
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returns null instead of a new name for the two export_job access URL columns and for
        // vds_video.export_signature. Every other column falls through to the superclass.
        if (column.namesMatch(table, "export_job", "access_url")) return null;
        if (column.namesMatch(table, "export_job", "anonymous_access_url")) return null;
        if (column.namesMatch(table, "vds_video", "export_signature")) return null;
        
        return super.getRenamedColumnName(table, column);
    }
}
