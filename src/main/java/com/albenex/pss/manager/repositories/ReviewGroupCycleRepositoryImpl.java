/*
 * Backs ReviewGroupCycleRepository with ReviewGroupCycleDao and sends lifecycle, commit hooks and
 * context callbacks to one PssHibernateThreadContextWrapper. The wrapper supplies the DAO's data
 * source identity at construction and is never replaced. Every call here is a one-line forward.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewGroupCycleDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ReviewGroupCycleRepositoryImpl extends ReviewGroupCycleDao implements ReviewGroupCycleRepository {

    /**
     * Shared by all delegating methods; holding it final keeps the DAO and lifecycle on one
     * wrapper.
     */
    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ReviewGroupCycleRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
        // Returns whatever the function yields from the wrapper's context, with T inferred from
        // the function.
        return contextWrapper.executeWithResult( function );
    }

}
