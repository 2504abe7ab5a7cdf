/*
 * Wraps GeoFixEntryDao as an EntityRepository: the DAO provides the queries, and close, commit,
 * initialisation and the execute callbacks all go to the shared wrapper. EntityRepositoryFactory
 * creates it, and that wrapper controls what close and saveChanges are allowed to do.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.GeoFixEntryDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class GeoFixEntryRepositoryImpl extends GeoFixEntryDao implements GeoFixEntryRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected GeoFixEntryRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The DAO is constructed for the same database as the wrapped context, so queries and
        // commits act on one data source.
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        // Leaves the context open when the repository came from a shared-context factory, because
        // its wrapper is not closeable there.
        this.contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        this.contextWrapper.commit();
    }

    @Override
    public void initialise(Object... args) {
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
