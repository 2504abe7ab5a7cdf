/*
 * Repository over DeviceDao: the DAO supplies the data access, and each context operation is
 * passed to the PssHibernateThreadContextWrapper given at construction. EntityRepositoryFactory
 * builds it reflectively, and its flags decide whether this instance may commit or close.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.DeviceDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class DeviceRepositoryImpl extends DeviceDao implements DeviceRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected DeviceRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // Ties the DAO to the database of the context this repository will use. The identity comes
        // from the parameter since super has to be the first statement.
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
        this.contextWrapper.execute(action);
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return this.contextWrapper.executeWithResult(function);
    }
}
