/*
 * Gives the inherited AssetFileDao queries the AssetFileRepository interface, and passes every
 * unit-of-work call unchanged to one PssHibernateThreadContextWrapper. Those calls are close,
 * commit, initialise, commit callbacks and running code against the context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.AssetFileDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class AssetFileRepositoryImpl extends AssetFileDao implements AssetFileRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Hands the wrapper's data source identity to the DAO superclass, so inherited queries are
     * bound to the same identity the wrapper holds; protected, so only this package or subclasses
     * can build one.
     */
    protected AssetFileRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
     * Saving is the wrapper's commit, so actions registered here go to the wrapper's onCommit
     * rather than being kept in this class.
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
