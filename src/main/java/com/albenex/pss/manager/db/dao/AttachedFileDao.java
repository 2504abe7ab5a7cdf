/*
 * Finds attached-file records that are cleanup candidates with native SQL, and lists files in a
 * file space with a criteria query. Each cleanup query returns only rows that still have a file
 * space, orders them by id and caps the row count at maxToFind. The time-based queries bind one
 * cutoff timestamp derived from the caller's clock.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.AttachedFile_;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class AttachedFileDao extends DAO<AttachedFile> {
    public AttachedFileDao(DataSourceIdentity dataSource) {
        super(AttachedFile.class, dataSource);
    }

    public AttachedFile getById(long id) {
        return super.get(id);
    }

    /**
     * Tables whose attached_file_id column points at an attached file; a file that none of them
     * references counts as unattached.
     */
    private static final String[] ATTACHED_FILE_OWNERS = {
        "incident_attached_file",
        "device_image",
        "theme_resource",
        "language_pack"
    };

    public List<AttachedFile> findOldUnattachedFiles(int maxToFind, Date theseMachinesNow, List<Long> ignoredAttachedFileIds) {
        long NEW_ATTACHMENT_TIMEOUT_MS = TimeUnit.HOURS.toMillis(2L);
        // The cutoff is two hours before the given time: with now at 14:00, only files created
        // before 12:00 qualify, so files from the last two hours are never returned.
        Date aWhileAgo = new Date(theseMachinesNow.getTime() - NEW_ATTACHMENT_TIMEOUT_MS);

        // Find attached files not referenced by any of the owner tables
        String ownerChecks = "";
        for (String owner : ATTACHED_FILE_OWNERS) {
            // The is-not-null filter is needed because, in SQL, a NOT IN whose subquery yields a
            // null matches no row, which would hide every file.
            ownerChecks += " and af.id not in (select attached_file_id from " + owner
                            + " where attached_file_id is not null) ";
        }
        // TODO: ignoredAttachmentIds

        String q = "select af.* from attached_file af where "
                + "  af.file_space_id is not null and "
                + "  af.creation_time_stamp < :a_while_ago "
                + ownerChecks
                + "order by af.id " + D.limit(maxToFind + "");
        return createSQLQuery(q, AttachedFile.class)
                .setParameter("a_while_ago", aWhileAgo, StandardBasicTypes.TIMESTAMP)
                .list();
    }

    public List<AttachedFile> findFilesAttachedToOldDeletedIncidents(int maxToFind, DeletionPolicy deletionPolicy, Date theseMachinesNow, List<Long> ignoredAttachedFileIds) {
        long KEEP_AFTER_INCIDENT_PAST_UNDELETION_TIME_MS = TimeUnit.HOURS.toMillis(1L);
        // The cutoff subtracts the policy's keep period in seconds plus one hour; with a keep
        // period of 86400 seconds it lies 25 hours before now.
        Date aWhileAgo = new Date(theseMachinesNow.getTime()
                - deletionPolicy.getKeepForSecsAfterRemovedFromIncident() * 1000L
                - KEEP_AFTER_INCIDENT_PAST_UNDELETION_TIME_MS);
        // TODO: ignoredAttachmentIds

        String q = "select af.* from attached_file af where "
                + "  af.file_space_id is not null and "
                + "  af.id in ("
                + "     select attached_file_id"
                + "     from incident_attached_file iaf"
                + "     join incident i on iaf.incident_id = i.id"
                + "     where"
                + "     i.deletion_time_stamp < :a_while_ago or"
                + "     iaf.deletion_time_stamp < :a_while_ago"
                + ") order by af.id " + D.limit(maxToFind + "");
        // A file qualifies when either its incident or just its link to that incident was deleted
        // before the cutoff; null deletion timestamps never satisfy the comparison.
        return createSQLQuery(q, AttachedFile.class)
                .setParameter("a_while_ago", aWhileAgo, StandardBasicTypes.TIMESTAMP)
                .list();
    }

    public List<AttachedFile> findFilesAttachedToDeletedDeviceImages(int maxToFind, DeletionPolicy deletionPolicy, Date theseMachinesNow, List<Long> ignoredAttachedFileIds) {
        // TODO: ignoredAttachmentIds

        String q = "select af.* from attached_file af where "
                + "  af.file_space_id is not null and "
                + "  af.id in (select attached_file_id from device_image di where di.deletion_time_stamp is not null) "
                + "order by af.id " + D.limit(maxToFind + "");
        // Any device image with a deletion timestamp makes its file eligible, however recent the
        // deletion, and no cutoff parameter is bound.
        return createSQLQuery(q, AttachedFile.class)
                .list();
    }

    public List<AttachedFile> find(FileSpace fileSpace, int maxItems, ObjectIdCriteria idCriteria) {
        JpaCriteriaQuery<AttachedFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(AttachedFile_.fileSpace), fileSpace));
            
            // Without id criteria the result is every file in the space, still capped at maxItems.
            if (idCriteria != null) {
                predicates.add(idCriteria.getPredicate(builder, criteriaQuery, root.get(AttachedFile_.id)));
            }
        });
        
        return findByCriteria(query, maxItems);
    }

}
