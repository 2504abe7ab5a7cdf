/*
 * Exposes the DeviceAvailabilityHistoryDao data access as a repository, handing every
 * context-related EntityRepository method straight to the wrapper it was built with. Whether close
 * and saveChanges reach the context is decided by the wrapper's flags, which
 * EntityRepositoryFactory sets when it creates this class through the protected constructor.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.DeviceAvailabilityHistoryDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class DeviceAvailabilityHistoryRepositoryImpl extends DeviceAvailabilityHistoryDao implements DeviceAvailabilityHistoryRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected DeviceAvailabilityHistoryRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The DAO base is bound to the data source of the wrapped context. The identity is read
        // from the argument because super must run before the field can be assigned.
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
