/*
 * Supplies the read-only audit context that repositories are opened on.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditHibernateThreadContext;

public interface AuditDatabaseContextProvider {
    AuditHibernateThreadContext getReadOnlyContext();
}
