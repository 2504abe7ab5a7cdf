/*
 * Schema upgrade that rebuilds the settings and export_job tables, drops a set of burn-queue and
 * upload columns, and fills the new export_job state column. Before the restructure it saves the
 * ids of jobs that were ready to upload but not finished, because ready_to_upload_time_stamp is
 * one of the dropped columns. After the restructure it derives each row's state ordinal from its
 * timestamps, its error message and those saved ids, then drops the temporary table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddExportJobState extends AbstractUpgrader {

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Saves the jobs that are neither completed nor deleted but are marked ready to upload;
        // these become UPLOADING later, and other open jobs become QUEUED.
        sql.addExecute(D.selectIntoTemporaryTable("uploading_export_jobs", "id")
                + "from export_job where "
                + "  job_completion_time_stamp is null and "
                + "  job_deletion_time_stamp is null and "
                + "  ready_to_upload_time_stamp is not null");
        sql.addExecute(D.updateTempTableStats("uploading_export_jobs"));
        // The superclass step runs only after the ids are saved, so the query still reads the old
        // columns.
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(
                "settings",
                "export_job"
        );
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // Existing rows get 0 here; the post-upgrade update has no where clause, so it overwrites
        // every row's state.
        if (column.namesMatch(table, "export_job", "state")) {
            return "0";
        }
        return super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        if (column.namesMatch(table, "settings", "auto_burn_copies")
                || column.namesMatch(table, "settings", "auto_burn_type")
                || column.namesMatch(table, "settings", "auto_burn_evidence")
                || column.namesMatch(table, "settings", "auto_burn_path")
                || column.namesMatch(table, "export_job", "burn_queue_sent_timestamp")
                || column.namesMatch(table, "export_job", "burn_queue_processed_timestamp")
                || column.namesMatch(table, "export_job", "add_to_burn_queue")
                || column.namesMatch(table, "export_job", "burn_queue_processing_timestamp")
                || column.namesMatch(table, "export_job", "burn_queue_queued_timestamp")
                || column.namesMatch(table, "export_job", "ready_to_upload_time_stamp")
                || column.namesMatch(table, "export_job", "bytes_uploaded")) {

            // Null means these columns get no counterpart in the rebuilt tables, so their data is
            // dropped.
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        String t = D.tmpTable("uploading_export_jobs");

        // Not completed and not deleted gives UPLOADING if the id was saved, else QUEUED.
        // Completed but not deleted gives SUCCEEDED when error_message is null or empty, else
        // FAILED. Deleted gives CANCELLED if the job never completed or has a non-empty error,
        // else DELETED; a null error_message fails the <> test, so it leads to DELETED. Example:
        // completed, not deleted, error 'timeout' gives FAILED.
        sql.addExecute("update export_job set state = "
                + "case when job_completion_time_stamp is null and job_deletion_time_stamp is null then "
                + "  case when id in (select id from " + t + ") then "
                + ExportJob.ExportJobState.UPLOADING.ordinal() + " else "
                + ExportJob.ExportJobState.QUEUED.ordinal() + " end "
                + "when job_deletion_time_stamp is null then "
                + "  case when error_message is null or error_message = '' then "
                + ExportJob.ExportJobState.SUCCEEDED.ordinal() + " else "
                + ExportJob.ExportJobState.FAILED.ordinal() + " end "
                + "else "
                + "  case when job_completion_time_stamp is null or error_message <> '' then "
                + ExportJob.ExportJobState.CANCELLED.ordinal() + " else "
                + ExportJob.ExportJobState.DELETED.ordinal() + " end end");
        // Dropped only after the update that reads it.
        sql.addExecute("drop table " + t);
        super.doPostUpgradeOperations(sql);
    }
}
