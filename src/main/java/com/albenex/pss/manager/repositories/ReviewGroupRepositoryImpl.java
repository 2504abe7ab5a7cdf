/*
 * Makes ReviewGroupDao usable as a ReviewGroupRepository by forwarding every lifecycle and context
 * call to the PssHibernateThreadContextWrapper supplied at construction. The DAO is configured
 * from that wrapper's data source identity. Group queries and commit or close calls therefore act
 * through the same context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewGroupDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ReviewGroupRepositoryImpl extends ReviewGroupDao implements ReviewGroupRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ReviewGroupRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The DAO superclass is configured from the wrapper, so a null wrapper fails here.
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
        // The consumer runs against the wrapper's PssHibernateThreadContext; nothing is returned,
        // unlike executeWithResult.
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult( function );
    }

}
