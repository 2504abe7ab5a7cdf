package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.BackupFile;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * DAO of the database backup files kept in the backup file spaces.
 */
public class BackupFileDao extends DAO<BackupFile> {

    protected BackupFileDao(DataSourceIdentity dataSource) {
        super(BackupFile.class, dataSource);
    }

    /** The newest complete backup of the type, or null. */
    public BackupFile getMostRecentBackup(BackupFile.BackupFileType type) {
        JpaCriteriaQuery<BackupFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("backupFileType"), type));
            predicates.add(builder.isTrue(root.get("complete")));
            criteriaQuery.orderBy(builder.desc(root.get("creationTimeStamp")), builder.desc(root.get("id")));
        });
        return findUniqueByCriteria(query, 1);
    }

    /** The backups not completed, oldest first. */
    public List<BackupFile> getIncompleteBackups() {
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isFalse(root.get("complete")));
            criteriaQuery.orderBy(builder.asc(root.get("creationTimeStamp")));
        }));
    }

    /** The completed backups, newest first. */
    public List<BackupFile> getCompletedBackups() {
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isTrue(root.get("complete")));
            criteriaQuery.orderBy(builder.desc(root.get("creationTimeStamp")), builder.desc(root.get("id")));
        }));
    }

    /** At most maxResults backups stored in the file space that meet the id criteria. */
    public List<BackupFile> find(FileSpace fileSpace, int maxResults, ObjectIdCriteria idCriteria) {
        JpaCriteriaQuery<BackupFile> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("fileSpace"), fileSpace));
            if (idCriteria != null)
                predicates.add(idCriteria.getPredicate(builder, criteriaQuery, root.get("id")));
        });
        return findByCriteria(query, maxResults);
    }
}
