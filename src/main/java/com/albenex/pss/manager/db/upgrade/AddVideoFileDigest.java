/*
 * Upgrade step that adds video_file_digest and, after the base post-upgrade work, fills it from
 * download digests recorded in the audit log, matched to video files by URN.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;

public class AddVideoFileDigest extends SimpleUpgrader {
    public AddVideoFileDigest() {
    }

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("video_file_digest");
    }

    /**
     * Each inserted row takes a new id from NEXT_HIBERNATE_ID_SQL, version 0 and the DOWNLOAD
     * creation marker; a file with several matching audit entries gets one row per entry, and a
     * file with none gets no row.
     */
    @Override
    public void doPostUpgradeOperations( Sql sql ) throws SQLException {
        // The base post-upgrade statements are added first, so the copy below comes after them.
        super.doPostUpgradeOperations( sql );

        // copy across old stored digests from the audit log
        sql.addExecute(
                "insert into video_file_digest " +
                "select " + HibernateEntity.NEXT_HIBERNATE_ID_SQL() + ", 0, al.digest_bytes, al.digest_type, " +
                "    " + FileDigest.WhenCreated.DOWNLOAD.ordinal() + ", vf.id " +
                "from video_file vf " +
                "join audit_log al on vf.urn = al.affected_video_file_urn and digest_type is not null and event_type = " +
                    AuditEntry.EventType.DOWNLOAD_FILE_DIGEST.ordinal()
        );
    }

}
