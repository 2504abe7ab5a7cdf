/*
 * Adapts UserPairingProfileDao into a UserPairingProfileRepository whose unit-of-work operations
 * all forward to the PssHibernateThreadContextWrapper given at construction. The wrapper supplies
 * the DAO's data source identity. Profile queries and the commit, close and execute calls
 * therefore stay on the same context, and the class holds no other state.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.UserPairingProfileDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class UserPairingProfileRepositoryImpl extends UserPairingProfileDao implements UserPairingProfileRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected UserPairingProfileRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // Reads the identity from the parameter because the superclass call must come before the
        // field is set.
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
        // Initialisation is tracked by the wrapper; initialise passes its varargs straight through
        // to it.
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
