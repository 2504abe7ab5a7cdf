/*
 * Exposes the PssUserOrGroupDao queries as a repository and hands all session work to one
 * PssHibernateThreadContextWrapper. The wrapper is set once in the constructor, and every
 * lifecycle method forwards to it unchanged. The inherited queries and the commit, close and
 * execute calls therefore share one wrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class PssUserAndGroupRepositoryImpl extends PssUserOrGroupDao implements PssUserAndGroupRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected PssUserAndGroupRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The DAO is built from the wrapper's data source identity, so a null wrapper throws
        // NullPointerException here.
        super( contextWrapper.getDataSourceIdentity() );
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
    public void initialise(Object... args) {
        contextWrapper.initialise( args );
    }

    @Override
    public boolean isInitialised(Object argObject) {
        return contextWrapper.isInitialised( argObject );
    }

    @Override
    public void onSaveChanges(Runnable onSaveChangesFunction) {
        // Registers the callback with the wrapper's onCommit, which pairs it with saveChanges.
        contextWrapper.onCommit( onSaveChangesFunction );
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> contextConsumer) {
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult( function );
    }
}
