package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;

import jakarta.persistence.criteria.JoinType;

import java.util.Collection;
import java.util.List;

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

    /** The job with the signature (the newest if there are several), or null. */
    public ImportJob findBySignature(String signature) {
        return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get("signature"), signature));
            criteriaQuery.orderBy(builder.desc(root.get("id")));
        }), 1);
    }

    /** The automatic jobs of the profile in one of the states that are not deleted, oldest first. */
    public List<ImportJob> findAutomatic(ImportProfile profile, Collection<ImportJob.ImportJobState> states) {
        return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isTrue(root.get("automatic")));
            predicates.add(builder.equal(root.get("profile"), profile));
            predicates.add(root.get("state").in(states));
            predicates.add(builder.isNull(root.get("jobDeletionTimeStamp")));
            criteriaQuery.orderBy(builder.asc(root.get("jobCreationTimeStamp")), builder.asc(root.get("id")));
        }));
    }
}
