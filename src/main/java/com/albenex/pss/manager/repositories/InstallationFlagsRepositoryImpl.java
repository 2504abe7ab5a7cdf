/*
 * Exposes InstallationFlagsDao as an EntityRepository: the DAO holds the data logic, and close,
 * commit, initialise, commit hooks and the execute callbacks go straight to the wrapper.
 * EntityRepositoryFactory builds it via the protected constructor and chooses the wrapper's commit
 * and close behaviour.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.InstallationFlagsDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class InstallationFlagsRepositoryImpl extends InstallationFlagsDao implements InstallationFlagsRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected InstallationFlagsRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The data source identity is taken from the parameter, because the DAO superclass is
        // built before the field can be assigned.
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        this.contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        this.contextWrapper.commit();
    }

    @Override
    public void initialise(Object... args) {
        // Passes the whole array on, so the wrapper initialises each element in order, and an
        // empty call does nothing.
        this.contextWrapper.initialise(args);
    }

    @Override
    public boolean isInitialised(Object arg) {
        return this.contextWrapper.isInitialised(arg);
    }

    @Override
    public void onSaveChanges(Runnable action) {
        this.contextWrapper.onCommit(action);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        this.contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return this.contextWrapper.executeWithResult(function);
    }
}
