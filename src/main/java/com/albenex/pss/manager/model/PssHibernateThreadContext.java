package com.albenex.pss.manager.model;

import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;

import org.hibernate.Hibernate;

public class PssHibernateThreadContext extends HibernateThreadContext {

    public final PssDatabase db;

    public PssHibernateThreadContext(PssDatabase db, ThreadContextMode mode, boolean allowStaticAccess) {
        super(mode, allowStaticAccess);
        this.db = db;
    }

    /**
     * Forces lazy Hibernate proxies or collections to load while the session is still open, so
     * they can be read after it closes.
     */
    public void initialise(Object... objects) {
        for (Object obj : objects) {
            Hibernate.initialize(obj);
        }
    }

}
