/*
 * Pairs the recording review queries inherited from RecordingReviewDao with the repository
 * lifecycle methods. Every override delegates directly to the single
 * PssHibernateThreadContextWrapper passed in at construction. Closing, committing, commit
 * callbacks and context-bound execution therefore all share the state that wrapper keeps.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class RecordingReviewRepositoryImpl extends RecordingReviewDao implements RecordingReviewRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Protected, so instances come only from the same package or from subclasses.
     */
    protected RecordingReviewRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
    public void initialise(Object... config) {
        contextWrapper.initialise(config);
    }

    @Override
    public boolean isInitialised(Object config) {  //NOSONAR: Not for equals
        return contextWrapper.isInitialised(config);
    }

    @Override
    public void onSaveChanges(Runnable successFollowup) {
        contextWrapper.onCommit(successFollowup);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> execute) {
        contextWrapper.execute(execute);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> execute) {
        return contextWrapper.executeWithResult(execute);
    }
}
