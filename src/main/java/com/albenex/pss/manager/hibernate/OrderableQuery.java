package com.albenex.pss.manager.hibernate;

import jakarta.persistence.criteria.Order;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaSubQuery;

/**
 * A criteria query or subquery that can be given an order, so one piece of code can order either.
 */
public interface OrderableQuery {

    void orderBy(Order... orders);

    /** Orders a criteria query. */
    class CriteriaQueryWrapper<T> implements OrderableQuery {
        private final JpaCriteriaQuery<T> query;

        public CriteriaQueryWrapper(JpaCriteriaQuery<T> query) {
            this.query = query;
        }

        @Override
        public void orderBy(Order... orders) {
            query.orderBy(orders);
        }
    }

    /** Orders a subquery. */
    class SubQueryWrapper<T> implements OrderableQuery {
        private final JpaSubQuery<T> query;

        public SubQueryWrapper(JpaSubQuery<T> query) {
            this.query = query;
        }

        @Override
        public void orderBy(Order... orders) {
            query.orderBy(orders);
        }
    }
}
