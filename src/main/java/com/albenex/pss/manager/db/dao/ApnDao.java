/*
 * Reads APN records that are kept in a priority sequence, where a lower number sorts first.
 * Lookups are by id, by country and network code, or all records in priority order.
 * deleteAndAdjustPriority moves every later APN up by one before it removes the given one.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.Apn_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ApnDao extends DAO<Apn> {
    protected ApnDao(DataSourceIdentity dataSource) {
        super(Apn.class, dataSource);
    }
    
    public List<Apn> findAllByPriority() {
        JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // No predicates are added, so every APN is returned, with priority 1 before 2.
            criteriaQuery.orderBy(builder.asc(root.get(Apn_.priority)));
        });
        return findByCriteria(query);
    }
    
    public int count() {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(builder.count(root));
        }, Long.class);
        
        // The count comes back as a Long and is narrowed to int.
        return findUniqueResult(query).intValue();
    }

    public Apn findById(long id) {
        JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(root.get(Apn_.id).equalTo(id));
        });
        return findUniqueByCriteria(query);
    }

    public Apn findByMccAndMnc(String mcc, String mnc) {
        JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Both codes must match for a row to be returned.
            predicates.add(root.get(Apn_.mobileCountryCode).equalTo(mcc));
            predicates.add(root.get(Apn_.mobileNetworkCode).equalTo(mnc));
        });
        return findUniqueByCriteria(query);
    }
    
    /**
     * Removes the APN and reduces the priority of all lower priority APNS by
     * one.
     *
     * @param removedApn the APN to remove
     */
    public void deleteAndAdjustPriority(Apn removedApn) {
        JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // Only APNs ranked after the removed one are loaded: with priorities 1 to 4 and 2
            // removed, 3 and 4 are selected.
            predicates.add(builder.greaterThan(root.get(Apn_.priority), removedApn.getPriority()));
        });
        processResultsWithNoJoinsByCriteriaQuery(query, (lowerPriorityApn) -> {
           // Each selected entity is decremented in place, so 3 becomes 2 and 4 becomes 3; no
           // explicit save call is made here.
           lowerPriorityApn.setPriority(lowerPriorityApn.getPriority() - 1);
        });
        delete(removedApn);
    }
}
