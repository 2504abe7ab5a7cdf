/*
 * Moves file digests from the digest table into audit_log entries. The pre-upgrade step copies
 * digest into a temporary table, and the framework adds two digest columns to audit_log and
 * removes digest. The post-upgrade step inserts a digest entry beside each matching download or
 * export entry, then drops the copy. Event types are written as enum ordinals, so they follow the
 * declaration order of AuditEntry.EventType.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class MergeDigestIntoAuditLog extends SimpleUpgrader {

    public MergeDigestIntoAuditLog() {
        // Existing audit entries get null in both new digest columns.
        super(new DefaultValueSet.DefaultValueEntry("audit_log", "digest_bytes", null),
                new DefaultValueSet.DefaultValueEntry("audit_log", "digest_type", null));
    }

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
        // The copy keeps the rows after digest is removed. It lives only for this session, so the
        // post-upgrade step must run in the same session.
        sql.addExecute("select * into temporary table old_digest from digest ");
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
        super.doPostUpgradeOperations(sql);
        // Refreshes planner statistics on the three tables joined below.
        sql.addExecute("analyze audit_log");
        sql.addExecute("analyze old_digest");
        sql.addExecute("analyze video_file");

        // Pairs each download digest (file_type 0, process_type 1) with each
        // DOWNLOAD_FILE_DOWNLOADED entry naming that file's urn, and adds a DOWNLOAD_FILE_DIGEST
        // entry copying the user, basestation, device, urn and machine. A file downloaded three
        // times gets three digest entries. Each entry is timestamped 1 ms earlier, so sorting by
        // time puts it just before the download. Digest bytes ab01 give the text Digest: ab01.
        sql.addExecute(
                "insert into audit_log (id, version, event_type, text, timestamp, user_id, basestation_id, affected_device_id, affected_video_file_urn, machine_name, digest_type, digest_bytes) " +
                        "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, " + AuditEntry.EventType.DOWNLOAD_FILE_DIGEST.ordinal() + ", " +
                        " 'Digest: '||encode(dg.digest, 'hex'), al.timestamp - interval '0.001 second', al.user_id, al.basestation_id, al.affected_device_id, al.affected_video_file_urn, al.machine_name, dg.digest_type, dg.digest " +
                        "from old_digest dg " +
                        "inner join video_file vf on vf.id = dg.file_id and dg.file_type = 0 and dg.process_type = 1 " +
                        "inner join audit_log al on vf.urn = al.affected_video_file_urn and al.event_type = "+AuditEntry.EventType.DOWNLOAD_FILE_DOWNLOADED.ordinal());

        // For exports, only the newest EXPORT_COMPLETE entry per job signature (highest id) is
        // used, together with the newest digest per file_id and file_name (file_type 1,
        // process_type 2). The digest's file_id must equal the export job id, so a job with two
        // files gets two entries.
        sql.addExecute(
                "insert into audit_log (id, version, event_type, text, timestamp, user_id, basestation_id, affected_export_job_signature, machine_name, digest_type, digest_bytes) " +
                "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, " + AuditEntry.EventType.EXPORT_FILE_DIGEST.ordinal() + ", " +
                " 'File '||dg.file_name||' digest: '||encode(dg.digest, 'hex'), al.timestamp - interval '0.001 second', al.user_id, al.basestation_id, al.affected_export_job_signature, al.machine_name, dg.digest_type, dg.digest " +
                "from (" +
                "  select *, row_number() over (partition by affected_export_job_signature order by id desc) as rn " +
                "  from audit_log where event_type = "+AuditEntry.EventType.EXPORT_COMPLETE.ordinal()+") al " +
                "inner join  " +
                " export_job ej on al.affected_export_job_signature = ej.signature and al.rn = 1 " +
                "inner join (" +
                "  select *, row_number() over (partition by file_id, file_name order by id desc) as rn " +
                "  from old_digest where file_type = 1 and process_type = 2 " +
                ") dg on ej.id = dg.file_id and dg.rn = 1 ");

        // The copy is dropped only after both inserts have read it.
        sql.addExecute("drop table old_digest");
    }

    /**
     * audit_log is reindexed after it gains the new columns and the bulk-inserted rows.
     */
    @Override
    public String[] getNamesOfReindexedTables() {
        return namesOfReindexedTables("audit_log");
    }

    @Override
    public String[] getNamesOfRemovedObjects() {
        return namesOfRemovedObjects("digest");
    }

}
