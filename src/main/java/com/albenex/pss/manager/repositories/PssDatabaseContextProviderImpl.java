/*
 * Spring component implementing the context provider by forwarding each call unchanged to the
 * injected Logic, so the contexts it returns are exactly those that Logic returns.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import org.springframework.stereotype.Component;

@Component
public class PssDatabaseContextProviderImpl
        implements PssDatabaseContextProvider {
    private final Logic logic;

    public PssDatabaseContextProviderImpl(Logic logic) {
        this.logic = logic;
    }

    @Override
    public PssHibernateThreadContext getContext() {
        return logic.getContext();
    }

    @Override
    public PssHibernateThreadContext getReadOnlyContext() {
        return logic.getReadOnlyContext();
    }

    @Override
    public PssHibernateThreadContext getOuterContext(boolean createNewTransaction) {
        // The flag is passed straight through, so Logic alone decides what a new transaction means
        // here.
        return logic.getOuterContext(createNewTransaction);
    }
}
