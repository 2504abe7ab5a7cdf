/*
 * Repository for incidents built on IncidentDao. Data access is inherited, and every session
 * operation is delegated to the PssHibernateThreadContextWrapper passed in. The factory creates it
 * reflectively, and the wrapper's flags decide whether commit and close reach the context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class IncidentRepositoryImpl extends IncidentDao implements IncidentRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected IncidentRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The DAO receives the data source identity of the wrapped context, read from the argument
        // because the field is not yet set while super runs.
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        this.contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        this.contextWrapper.commit();
    }

    @Override
    public void initialise(Object... args) {
        this.contextWrapper.initialise(args);
    }

    @Override
    public boolean isInitialised(Object arg) {
        return this.contextWrapper.isInitialised(arg);
    }

    @Override
    public void onSaveChanges(Runnable action) {
        this.contextWrapper.onCommit(action);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        // Runs the action on the caller's thread against the context held by the wrapper; nothing
        // here opens or commits anything around it.
        this.contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return this.contextWrapper.executeWithResult(function);
    }
}
