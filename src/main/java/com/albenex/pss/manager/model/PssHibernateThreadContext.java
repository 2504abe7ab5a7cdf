/*
 * Extends HibernateThreadContext with a data access registry, passing the registry's identity, the
 * mode and the static-access flag to the parent.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.CoreDatabaseDataAccessRegistry;

import org.hibernate.Hibernate;

public class PssHibernateThreadContext extends HibernateThreadContext {

    public final CoreDatabaseDataAccessRegistry db;

    public PssHibernateThreadContext(CoreDatabaseDataAccessRegistry db, ThreadContextMode mode, boolean allowStaticAccess) {
        super(mode, db.getIdentity(), allowStaticAccess);
        this.db = db;
    }

    /**
     * Delegates using the database's dao field as the registry.
     */
    public PssHibernateThreadContext(PssDatabase db, ThreadContextMode mode, boolean allowStaticAccess) {
        this(db.dao, mode, allowStaticAccess);
    }

    /**
     * Hibernate.initialize forces each lazy proxy or collection to load, which needs an open
     * session.
     */
    public void initialise(Object... objects) {
        for (Object obj : objects) {
            Hibernate.initialize(obj);
        }
    }

}
