/*
 * Turns VdsSiteExportDao into a VdsSiteExportRepository by delegating lifecycle, commit callbacks
 * and context execution to a single PssHibernateThreadContextWrapper. The DAO is built from the
 * wrapper's data source identity, and the wrapper is kept final. Export queries and the delegated
 * calls therefore never use different contexts.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.VdsSiteExportDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class VdsSiteExportRepositoryImpl extends VdsSiteExportDao implements VdsSiteExportRepository {

    /**
     * Only field of the class; every method below forwards to it unchanged.
     */
    private final PssHibernateThreadContextWrapper contextWrapper;

    protected VdsSiteExportRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
        contextWrapper.onCommit( onSaveChangesFunction );
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> contextConsumer) {
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        // Gives back the function's result from the wrapper's context, typed by the caller's T.
        return contextWrapper.executeWithResult( function );
    }

}
