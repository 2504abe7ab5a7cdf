/*
 * Exposes BasestationDao queries through BasestationRepository and forwards close, commit,
 * initialise, commit callbacks and context execution unchanged to one
 * PssHibernateThreadContextWrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.BasestationDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class BasestationRepositoryImpl extends BasestationDao implements BasestationRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Passes the wrapper's data source identity up to the DAO, so inherited queries and the
     * wrapper share one identity; protected, so only the package or subclasses create instances.
     */
    protected BasestationRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
     * Registers the action with the wrapper's onCommit; it is tied to saveChanges because
     * saveChanges is the wrapper's commit.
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
