/*
 * Adapts PssUserDao into a repository whose unit-of-work calls all go to the
 * PssHibernateThreadContextWrapper given at construction. No method keeps state of its own, and
 * each one is a single forward to that wrapper. The inherited DAO queries and saveChanges, close
 * and execute therefore act on the same context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.PssUserDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class PssUserRepositoryImpl extends PssUserDao implements PssUserRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Protected, so only subclasses or this package can create it; the wrapper must be non-null
     * because it is dereferenced first.
     */
    protected PssUserRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super( contextWrapper.getDataSourceIdentity() );
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        // saveChanges maps onto the wrapper's commit, and callbacks given to onSaveChanges attach
        // to that same wrapper.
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
