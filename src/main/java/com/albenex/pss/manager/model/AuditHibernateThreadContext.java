/*
 * Thread context for audit database work that takes its identity from the given
 * AuditDatabaseDataAccessRegistry and keeps that registry reachable as dao.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.hibernate.AuditDatabaseDataAccessRegistry;

public class AuditHibernateThreadContext extends HibernateThreadContext {
    public final AuditDatabaseDataAccessRegistry dao;

    public AuditHibernateThreadContext(AuditDatabaseDataAccessRegistry dao, ThreadContextMode mode) {
        super(mode, dao.getIdentity(), false);
        this.dao = dao;
    }
}
