/*
 * Wraps CustomReportScheduleDao as a CustomReportScheduleRepository, keeping its inherited queries
 * and passing close, commit, initialise, commit callbacks and context execution unchanged to one
 * PssHibernateThreadContextWrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.CustomReportScheduleDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class CustomReportScheduleRepositoryImpl extends CustomReportScheduleDao implements CustomReportScheduleRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Gives the DAO superclass the wrapper's data source identity so inherited queries run against
     * the identity the wrapper holds; protected, so only this package or subclasses construct it.
     */
    protected CustomReportScheduleRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super(contextWrapper.getDataSourceIdentity());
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
    public void initialise(Object ... args) {
        contextWrapper.initialise(args);
    }

    @Override
    public boolean isInitialised(Object arg) {
        return contextWrapper.isInitialised(arg);
    }

    /**
     * Nothing is queued in this class; the action goes to the wrapper's onCommit, the same wrapper
     * commit that saveChanges triggers.
     */
    @Override
    public void onSaveChanges(Runnable action) {
        contextWrapper.onCommit(action);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult(function);
    }
}
