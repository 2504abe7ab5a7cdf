/*
 * Restricts a batch query to the objects after a given id, in ascending id order, so that a caller
 * can walk a large table batch by batch, passing the last id of one batch to the next.
 */
package com.albenex.pss.manager.db;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

public class ObjectIdCriteria {

    /** The id after which the batch starts; null starts at the first object. */
    private final Long afterId;

    public ObjectIdCriteria(Long afterId) {
        this.afterId = afterId;
    }

    public Long getAfterId() {
        return afterId;
    }

    /** Orders the query by id and returns the predicate for ids after the start id. */
    public Predicate getPredicate(CriteriaBuilder builder, CriteriaQuery<?> query, Path<Long> idPath) {
        query.orderBy(builder.asc(idPath));
        return afterId == null ? builder.conjunction() : builder.greaterThan(idPath, afterId);
    }
}
