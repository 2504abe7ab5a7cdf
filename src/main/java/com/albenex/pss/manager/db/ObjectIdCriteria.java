/*
 * A restriction on the ids of the objects a batch query returns, such as a list of ids to leave
 * out (the file space object iterator excludes the objects it has already handled).
 */
package com.albenex.pss.manager.db;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public interface ObjectIdCriteria {

    /** The predicate on the id path of the query's root. */
    Predicate getPredicate(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> query, Path<Long> idPath);
}
