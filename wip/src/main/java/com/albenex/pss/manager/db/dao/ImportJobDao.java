package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;

import jakarta.persistence.criteria.JoinType;

/**
 * DAO of the asset import jobs.
 */
public class ImportJobDao extends DAO<ImportJob> {

    protected ImportJobDao(DataSourceIdentity dataSource) {
        super(ImportJob.class, dataSource);
    }

    /** The job with the id and its profile loaded, or null. */
    public ImportJob findWithJoins(long id) {
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch("profile", JoinType.LEFT);
            predicates.add(builder.equal(root.get("id"), id));
        }));
    }

    /** True if any job was made from the profile. */
    public boolean existsForProfile(ImportProfile profile) {
        return countByCriteria((builder, criteriaQuery, root, predicates) ->
                predicates.add(builder.equal(root.get("profile"), profile))) > 0;
    }
}
