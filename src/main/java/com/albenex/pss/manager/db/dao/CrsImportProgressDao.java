/*
 * Looks up and removes CRS import progress records, each tied to a call id and an ImportProfile
 * and carrying an imported flag and a timestamp.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress;
import com.albenex.pss.manager.logic.crs.model.CrsImportProgress_;

import java.util.Date;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class CrsImportProgressDao extends DAO<CrsImportProgress> {

    public CrsImportProgressDao(DataSourceIdentity dataSourceIdentity) {
        super(CrsImportProgress.class, dataSourceIdentity);
    }

    /**
     * The record is loaded by id first and then passed to the inherited delete.
     */
    public void delete(long id) {
        super.delete(super.get(id));
    }

    public CrsImportProgress get(long id) {
        return super.get(id);
    }

    /**
     * Returns true when at least one record has this call id and profile; with onlyImported, that
     * record must also be flagged imported.
     */
    public boolean find(String callId, ImportProfile importProfile, boolean onlyImported) {

        JpaCriteriaQuery<CrsImportProgress> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(CrsImportProgress_.callId), callId), builder.equal(root.get(CrsImportProgress_.profile), importProfile));
            if (onlyImported)
                predicates.add(builder.isTrue(root.get(CrsImportProgress_.imported)));
        });
        return !findByCriteria(query).isEmpty();
    }

    public int deleteBefore(Date date) {

        JpaCriteriaQuery<CrsImportProgress> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Only records older than date that were never imported are removed; imported ones are
            // kept however old.
            predicates.add(builder.lessThan(root.get(CrsImportProgress_.timestamp), date), builder.isFalse(root.get(CrsImportProgress_.imported)));
        });
        // Returns the count of records findAndDeleteByCriteria removed.
        return findAndDeleteByCriteria(10, query);
    }

    public int delete(ImportProfile importProfile) {
        JpaCriteriaQuery<CrsImportProgress> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Every record of the profile matches, imported or not.
            predicates.add(builder.equal(root.get(CrsImportProgress_.profile), importProfile));
        });
        return findAndDeleteByCriteria(10, query);
    }
}
