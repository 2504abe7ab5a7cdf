/*
 * Reads audit locations by id through the auditLocation DAO of a shared
 * AuditHibernateThreadContext. On close it shuts that context only when built with closeable set,
 * so another holder of the same context can keep using it.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.model.AuditHibernateThreadContext;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.repositories.AuditLocationReadRepository;

public class HibernateAuditLocationReadRepository implements AuditLocationReadRepository {
    private final AuditHibernateThreadContext context;
    private final boolean closeable;

    public HibernateAuditLocationReadRepository(AuditHibernateThreadContext context, boolean closeable) {
        this.context = context;
        this.closeable = closeable;
    }

    @Override
    public AuditLocation findById(Long id) {
        return context.dao.auditLocation.findById(id);
    }

    @Override
    public void close() {
        if (closeable)
            context.close();
    }
}
