/*
 * Exposes GridWorkerDao through the EntityRepository contract by forwarding every context
 * operation to the wrapper held in its single field. EntityRepositoryFactory constructs it by
 * reflection, and the wrapper's committable and closeable flags govern whether saveChanges and
 * close take effect.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.GridWorkerDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class GridWorkerRepositoryImpl extends GridWorkerDao implements GridWorkerRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected GridWorkerRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // Binds the DAO to the wrapped context's data source. The value is read from the parameter
        // because super has to be the first statement.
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
        // The action is registered on the context itself, so with a shared context it runs on
        // whichever commit of that context happens.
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
