/*
 * Combines ChargeEntryDao queries with the ChargeEntryRepository interface; each interface method
 * is a one-line pass-through to a single PssHibernateThreadContextWrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ChargeEntryDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ChargeEntryRepositoryImpl extends ChargeEntryDao implements ChargeEntryRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Builds the DAO from the wrapper's data source identity, keeping inherited queries on the
     * wrapper's identity; protected, so only this package or subclasses instantiate it.
     */
    protected ChargeEntryRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        contextWrapper.commit();
    }

    @Override
    public void initialise(Object ... args) {
        contextWrapper.initialise(args);
    }

    @Override
    public boolean isInitialised(Object arg) {
        return contextWrapper.isInitialised(arg);
    }

    /**
     * Hands the action to the wrapper's onCommit, so it is linked to saveChanges, which is the
     * wrapper's commit.
     */
    @Override
    public void onSaveChanges(Runnable action) {
        contextWrapper.onCommit(action);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult(function);
    }
}
