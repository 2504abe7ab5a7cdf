/*
 * Marker for join-table entity classes, which the registry lists apart from regular entities.
 */
package com.albenex.pss.database.hibernate;

public interface HibernateJoinEntity {}
