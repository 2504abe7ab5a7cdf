/*
 * Repository form of GridCoreDao: inherited DAO methods do the data work, and the context-level
 * methods delegate one-to-one to the PssHibernateThreadContextWrapper. EntityRepositoryFactory
 * calls the protected constructor reflectively, and the flags it sets decide whether commit and
 * close take effect.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.GridCoreDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class GridCoreRepositoryImpl extends GridCoreDao implements GridCoreRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected GridCoreRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The super call has to come first, so the data source identity is taken from the argument
        // rather than from the field.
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
        // Goes through the wrapper, which asks Hibernate directly and never touches the context.
        return this.contextWrapper.isInitialised(arg);
    }

    @Override
    public void onSaveChanges(Runnable action) {
        this.contextWrapper.onCommit(action);
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> action) {
        this.contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return this.contextWrapper.executeWithResult(function);
    }
}
