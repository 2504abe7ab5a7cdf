/*
 * Turns CyclePooledReviewDao's inherited queries into a CyclePooledReviewRepository, passing each
 * lifecycle and context call unchanged to one PssHibernateThreadContextWrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.CyclePooledReviewDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class CyclePooledReviewRepositoryImpl extends CyclePooledReviewDao implements CyclePooledReviewRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * The DAO superclass gets the wrapper's data source identity, so inherited queries use the
     * wrapper's identity; creation is limited to this package and subclasses by the protected
     * constructor.
     */
    protected CyclePooledReviewRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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

    @Override
    public void onSaveChanges(Runnable action) {
        contextWrapper.onCommit(action);
    }

    /**
     * Runs the action through the wrapper, so it gets the wrapper's PssHibernateThreadContext
     * rather than one owned here.
     */
    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult(function);
    }
}
