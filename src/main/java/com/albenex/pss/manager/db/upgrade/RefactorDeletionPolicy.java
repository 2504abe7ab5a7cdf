/*
 * Folds the separate deletion settings columns of the settings table into one JSON deletion_policy
 * column. Before the restructure, one query reads all the old columns into fields. The restructure
 * drops those columns and adds deletion_policy. After it, the fields are mapped onto a
 * DeletionPolicy builder, serialized, and written to settings.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;

import java.sql.SQLException;
import java.util.Arrays;

public class RefactorDeletionPolicy extends AbstractUpgrader {

    public static final String SETTINGS = "settings";

    /**
     * Java defaults apply (false and 0) when settings has no row, since the result handler then
     * never assigns these fields.
     */
    private boolean autoDeleteFootage;
    private int keepForSecsAfterRecord;
    private int keepForSecsAfterDownload;
    private int keepForSecsAfterRemovedFromIncident;
    private int keepForSecsAfterDeleteRequested;
    private boolean forceDeleteFootage;
    private int forceDeleteSecsAfterRecord;
    private boolean autoDeleteExports;
    private int keepExportsForSecs;
    private boolean keepNonExportedFootage;
    private boolean keepRecordingFootage;
    private boolean autoDeleteIncidents;
    private boolean enableBookmarkedDeletionPolicy;
    private boolean autoDeleteBookmarkedFootage;
    private int keepBookmarkedForSecsAfterRecord;
    private boolean autoDeleteAuditLogs;
    private int keepAuditLogsForSecs;
    private boolean autoAnnualDeleteAuditLogs;
    private int keepAuditLogsForAtLeastYears;

    /**
     * Column order matters: the handler reads by position, 1 to 19, in exactly this order. Any
     * column added or moved here must be matched there.
     */
    private static final String[] DROPPED_COLUMNS = new String[]{
            "auto_delete_footage",
            "keep_for_secs_after_record",
            "keep_for_secs_after_download",
            "keep_for_secs_after_removed_from_incident",
            "keep_for_secs_after_delete_requested",
            "force_delete_footage",
            "force_delete_secs_after_record",
            "auto_delete_exports",
            "keep_exports_for_secs",
            "keep_non_exported_footage",
            "keep_recording_footage",
            "auto_delete_incidents",
            "enable_bookmarked_deletion_policy",
            "auto_delete_bookmarked_footage",
            "keep_bookmarked_for_secs_after_record",
            "auto_delete_audit_logs",
            "keep_audit_logs_for_secs",
            "auto_annual_delete_audit_logs",
            "keep_audit_logs_for_at_least_years",
    };


    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // Queued before the superclass's pre-upgrade steps, so the old columns are read while they
        // still exist.
        sql.addQuery(getDeletionPolicyFromSettings(), resultHandler());
        super.doPreUpgradeOperations(sql);
    }

    private String getDeletionPolicyFromSettings() {
        return "select " + String.join(", ", DROPPED_COLUMNS) + " from settings";
    }


    private Sql.ResultsConsumer resultHandler() {
        return (result) -> {
            // With more than one settings row, the last row read wins.
            while (result.next()) {
                autoDeleteFootage = result.getBoolean(1);
                keepForSecsAfterRecord = result.getInt(2);
                keepForSecsAfterDownload = result.getInt(3);
                keepForSecsAfterRemovedFromIncident = result.getInt(4);
                keepForSecsAfterDeleteRequested = result.getInt(5);
                forceDeleteFootage = result.getBoolean(6);
                forceDeleteSecsAfterRecord = result.getInt(7);
                autoDeleteExports = result.getBoolean(8);
                keepExportsForSecs = result.getInt(9);
                keepNonExportedFootage = result.getBoolean(10);
                keepRecordingFootage = result.getBoolean(11);
                autoDeleteIncidents = result.getBoolean(12);
                enableBookmarkedDeletionPolicy = result.getBoolean(13);
                autoDeleteBookmarkedFootage = result.getBoolean(14);
                keepBookmarkedForSecsAfterRecord = result.getInt(15);
                autoDeleteAuditLogs = result.getBoolean(16);
                keepAuditLogsForSecs = result.getInt(17);
                autoAnnualDeleteAuditLogs = result.getBoolean(18);
                keepAuditLogsForAtLeastYears = result.getInt(19);
            }
        };
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        DeletionPolicy policy = DeletionPolicy.builder()
                .autoDeleteRecordingDate(autoDeleteFootage)
                .keepForSecsAfterRecord(keepForSecsAfterRecord)
                .autoDeleteOffloadDate(autoDeleteFootage)
                .keepForSecsAfterOffload(keepForSecsAfterDownload)
                .keepNonExportedFootage(keepNonExportedFootage)
                .keepRecordingFootage(keepRecordingFootage)
                .protectFootageAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident > 0)
                .keepForSecsAfterRemovedFromIncident(keepForSecsAfterRemovedFromIncident)
                .protectFootageAfterDeleteRequested(keepForSecsAfterDeleteRequested > 0)
                .keepForSecsAfterDeleteRequested(keepForSecsAfterDeleteRequested)
                .enableBookmarkedDeletionPolicy(enableBookmarkedDeletionPolicy)
                .autoDeleteBookmarkedFootage(autoDeleteBookmarkedFootage)
                .keepBookmarkedForSecsAfterRecord(keepBookmarkedForSecsAfterRecord)
                .forceDeleteFootage(forceDeleteFootage)
                .forceDeleteSecsAfterRecord(forceDeleteSecsAfterRecord)
                .autoDeleteExports(autoDeleteExports)
                .keepExportsForSecs(keepExportsForSecs)
                .incidentConfigurationType(autoDeleteIncidents ? IncidentDeletionPolicy.ConfigurationType.advanced_config : IncidentDeletionPolicy.ConfigurationType.never_delete)
                .autoDeleteAuditLogs(autoDeleteAuditLogs)
                .keepAuditLogsForSecs(keepAuditLogsForSecs)
                .autoAnnualDeleteAuditLogs(autoAnnualDeleteAuditLogs)
                .keepAuditLogsForAtLeastYears(keepAuditLogsForAtLeastYears)
                .build();

        String newDeletionPolicy = MetadataGsonBuilder.createSimpleGson().toJson(policy);

        // There is no WHERE clause, so every settings row gets the same policy.
        sql.addPreparedExecute("update settings set deletion_policy = ?")
                .setString(1, newDeletionPolicy);


        super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables(SETTINGS);
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
        // Gives the new deletion_policy column a quoted JSON literal as its default, which the
        // post-upgrade update then replaces. All other columns use the superclass default.
        return column.namesMatch(table, SETTINGS, "deletion_policy")
                ? SqlUtil.sqlString(WebServerConfig.getEmpty().toJson())
                : super.getNewColumnDefault(table, column);
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
        // Returning null leaves each of the 19 old columns out of the rebuilt settings table.
        // Columns of other tables never match, because the table name is checked too.
        if (Arrays.stream(DROPPED_COLUMNS).anyMatch((dc) -> column.namesMatch(table, SETTINGS, dc))) {
            return null;
        }
        return super.getRenamedColumnName(table, column);
    }
}
