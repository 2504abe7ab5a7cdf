/*
 * Exposes ScheduledReportDao as a ScheduledReportRepository and routes session lifecycle, commits
 * and context callbacks through a single PssHibernateThreadContextWrapper. The wrapper is fixed
 * when the object is built and also supplies the DAO's data source identity. No method here holds
 * state beyond that one field.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ScheduledReportDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ScheduledReportRepositoryImpl extends ScheduledReportDao implements ScheduledReportRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ScheduledReportRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The identity must reach the DAO constructor first, so it is read before the wrapper is
        // stored.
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
        // The runnable goes to the wrapper's onCommit, matching saveChanges, which calls commit on
        // the same wrapper.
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
