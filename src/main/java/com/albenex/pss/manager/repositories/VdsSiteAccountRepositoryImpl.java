/*
 * Presents VdsSiteAccountDao as a VdsSiteAccountRepository and sends every lifecycle, commit-hook
 * and context call to one PssHibernateThreadContextWrapper. The wrapper is set once in the
 * constructor and also configures the DAO through its data source identity. All members therefore
 * work against the same context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.VdsSiteAccountDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class VdsSiteAccountRepositoryImpl extends VdsSiteAccountDao implements VdsSiteAccountRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected VdsSiteAccountRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // A null wrapper throws NullPointerException here, before the field is assigned.
        super( contextWrapper.getDataSourceIdentity() );
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        // saveChanges is the wrapper's commit; hooks added through onSaveChanges are attached to
        // that same wrapper.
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
