/*
 * Looks up data migration records by job name and tells whether a named job has finished.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.DataMigration;
import com.albenex.pss.manager.model.DataMigrationStatus;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DataMigrationDao
        extends DAO<DataMigration> {

    public DataMigrationDao(DataSourceIdentity identity) {
        super(DataMigration.class, identity);
    }

    public DataMigration findByJobName(String jobName) {
        final JpaCriteriaQuery<DataMigration> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("jobName"), jobName));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Returns true only when a row with this job name also has COMPLETED status. A missing job and
     * one in any other status both give false, since findUniqueByCriteria then has no row to
     * return.
     */
    public boolean isMigrationComplete(String jobName) {
        final JpaCriteriaQuery<DataMigration> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("jobName"), jobName));
            predicates.add(builder.equal(root.get("jobStatus"), DataMigrationStatus.COMPLETED));
        });
        return findUniqueByCriteria(query) != null;
    }
}
