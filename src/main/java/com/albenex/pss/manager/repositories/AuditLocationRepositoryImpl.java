/*
 * Puts the AuditLocationRepository interface over the inherited AuditLocationDao queries. Every
 * lifecycle and context call goes straight through to the one PssHibernateThreadContextWrapper
 * given at construction.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.AuditLocationDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class AuditLocationRepositoryImpl extends AuditLocationDao implements AuditLocationRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * The superclass receives the wrapper's data source identity, tying inherited queries to it;
     * the constructor is protected, limiting creation to this package and subclasses.
     */
    protected AuditLocationRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
     * Callbacks are not stored here; they are handed to the wrapper's onCommit, matching
     * saveChanges being the wrapper's commit.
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
