/*
 * Gives the eligible-recording queries inherited from RecordingReviewEligibleRecordingDao a
 * repository lifecycle. Each override forwards unchanged to the PssHibernateThreadContextWrapper
 * held in the only field. saveChanges maps to the wrapper's commit, and onSaveChanges maps to its
 * onCommit. execute and executeWithResult run caller code against the wrapper's
 * PssHibernateThreadContext.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewEligibleRecordingDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class RecordingReviewEligibleRecordingRepositoryImpl extends RecordingReviewEligibleRecordingDao implements RecordingReviewEligibleRecordingRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Public, unlike the protected constructors of the other repository implementations here, so
     * code outside the package can build one.
     */
    public RecordingReviewEligibleRecordingRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
