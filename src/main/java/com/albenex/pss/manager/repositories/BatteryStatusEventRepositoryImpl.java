/*
 * Gives BatteryStatusEventDao's inherited queries the BatteryStatusEventRepository interface.
 * Session lifecycle and context work are forwarded unchanged to the single
 * PssHibernateThreadContextWrapper passed in.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.BatteryStatusEventDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class BatteryStatusEventRepositoryImpl extends BatteryStatusEventDao implements BatteryStatusEventRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * The DAO superclass is built from the wrapper's data source identity, so its queries use the
     * same identity as the wrapper; the protected constructor limits creation to this package and
     * subclasses.
     */
    protected BatteryStatusEventRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    /**
     * Commits through the wrapper; this is the point at which actions passed to onSaveChanges are
     * handed to run.
     */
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
