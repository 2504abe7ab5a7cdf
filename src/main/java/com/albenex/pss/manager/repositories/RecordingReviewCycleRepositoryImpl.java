/*
 * Joins the recording review cycle queries inherited from RecordingReviewCycleDao to the
 * repository lifecycle. Every overridden method passes its call straight to the
 * PssHibernateThreadContextWrapper given to the constructor. The DAO supplies the queries.
 * Closing, committing, initialising and running work against a PssHibernateThreadContext all go
 * through that one wrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewCycleDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class RecordingReviewCycleRepositoryImpl extends RecordingReviewCycleDao implements RecordingReviewCycleRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Protected, so only code in the same package or a subclass can create one.
     */
    protected RecordingReviewCycleRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
