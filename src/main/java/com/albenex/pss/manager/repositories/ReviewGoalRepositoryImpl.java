/*
 * Presents ReviewGoalDao as a ReviewGoalRepository and forwards every lifecycle and context call
 * to the PssHibernateThreadContextWrapper passed in. The DAO is built from that wrapper's data
 * source identity. Goal queries and the commit, close and execute calls therefore use one shared
 * context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewGoalDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ReviewGoalRepositoryImpl extends ReviewGoalDao implements ReviewGoalRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ReviewGoalRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // Dereferences the wrapper before storing it, so construction fails with
        // NullPointerException on null.
        super( contextWrapper.getDataSourceIdentity() );
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        // Commit is delegated as is; callbacks from onSaveChanges are registered on this same
        // wrapper via onCommit.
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
