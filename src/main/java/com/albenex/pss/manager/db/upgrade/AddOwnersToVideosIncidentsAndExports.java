/*
 * Schema upgrade that adds owner_id to video_file, incident and export_job, lists all three as
 * restructured and reconstrained, and backfills owners in the post-upgrade step. Video files take
 * the operator assigned to their device field trip. Incidents and export jobs take the PSS user
 * whose audit_log create entry matches their signature. Only the incident column defaults to 0,
 * which lets a later statement find incidents that are still unowned and give them a fallback
 * owner.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;

import java.sql.SQLException;

public class AddOwnersToVideosIncidentsAndExports extends AbstractUpgrader {

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        sql.addExecute(
                "update video_file vf " +
                        "set owner_id = dft.assigned_operator_id " +
                        "from device_field_trip dft where dft.id = vf.device_field_trip_id");
        // Only audit users of type PSS_USER or PSS_USER_WITH_DOMAIN_AUTH are matched to pss_user
        // by username. The incident must match on both signature and basestation_id. Incidents
        // with no such INCIDENT_CREATE entry keep owner_id 0.
        sql.addExecute(
                "update incident i " +
                        "set owner_id = psu.id " +
                        "from  audit_log al" +
                        "     join  audit_user au on al.user_id = au.id" +
                        "     join  pss_user psu on psu.username = au.user_name and au.user_type in (" + AuditUser.UserType.PSS_USER.ordinal() + "," + AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH.ordinal() + ") " +
                        "where " +
                        "  al.event_type = " + AuditEntry.EventType.INCIDENT_CREATE.ordinal() + " " +
                        "and " +
                        "  al.affected_incident_signature = i.signature " +
                        "and " +
                        "  al.basestation_id = i.basestation_id"
        );
        // Must run after the audit-based statement. It gives every incident still at owner_id 0 to
        // the pss_user named recorderadmin; if no such user exists, those incidents stay at 0.
        sql.addExecute(
                "update incident i " +
                        "set owner_id = psu.id " +
                        "from  pss_user psu " +
                        "where " +
                        "  psu.username = 'recorderadmin' " +
                        "and " +
                        "  i.owner_id = 0 "
        );
        // Unlike incidents, export jobs match on signature alone, and jobs without an
        // EXPORT_CREATE audit entry get no fallback owner.
        sql.addExecute(
                "update export_job ej " +
                        "set owner_id = psu.id " +
                        "from  audit_log al" +
                        "     join  audit_user au on al.user_id = au.id" +
                        "     join  pss_user psu on psu.username = au.user_name and au.user_type in (" + AuditUser.UserType.PSS_USER.ordinal() + "," + AuditUser.UserType.PSS_USER_WITH_DOMAIN_AUTH.ordinal() + ") " +
                        "where " +
                        "  al.event_type = " + AuditEntry.EventType.EXPORT_CREATE.ordinal() + " " +
                        "and " +
                        "  al.affected_export_job_signature = ej.signature"
        );
    }

    @Override
    public String[] getNamesOfReconstrainedTables() {
        return namesOfReconstrainedTables("video_file", "incident", "export_job");
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
        return namesOfRestructuredTables("video_file", "incident", "export_job");
    }

    /**
     * Returns "0" only for incident.owner_id, which is what the recorderadmin fallback looks for.
     * The other two owner_id columns get null, and any other column is left to super.
     */
    @Override
    public String getNewColumnDefault(Table table, Column column) {
        if (column.namesMatch(table, "video_file", "owner_id")) {
            return null;
        }
        if (column.namesMatch(table, "incident", "owner_id")) {
            return "0";
        }
        if (column.namesMatch(table, "export_job", "owner_id")) {
            return null;
        }
        return super.getNewColumnDefault(table, column);
    }

}
