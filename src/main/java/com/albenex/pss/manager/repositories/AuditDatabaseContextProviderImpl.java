/*
 * Spring component that gets the read-only audit context by delegating to Logic on each call.
 * AuditRepositoryFactory depends only on the interface, so it can be handed a different provider.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditHibernateThreadContext;
import com.albenex.pss.manager.model.Logic;

import org.springframework.stereotype.Component;

@Component
public class AuditDatabaseContextProviderImpl implements AuditDatabaseContextProvider {
    private final Logic logic;

    public AuditDatabaseContextProviderImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public AuditHibernateThreadContext getReadOnlyContext() {
        return logic.getAuditReadOnlyContext();
    }
}
