/*
 * Adds the repository lifecycle to the per-user review cycle queries inherited from
 * RecordingReviewUserReviewCycleDao. Each overridden method forwards unchanged to the one
 * PssHibernateThreadContextWrapper field. saveChanges becomes a commit and onSaveChanges registers
 * its Runnable through onCommit. Work wrapped in execute or executeWithResult runs against the
 * wrapper's PssHibernateThreadContext.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.RecordingReviewUserReviewCycleDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class RecordingReviewUserReviewCycleRepositoryImpl extends RecordingReviewUserReviewCycleDao implements RecordingReviewUserReviewCycleRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Protected, so only code in the same package or a subclass can create one.
     */
    protected RecordingReviewUserReviewCycleRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
