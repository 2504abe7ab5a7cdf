/*
 * Makes CustomFieldDao's inherited queries usable as a CustomFieldRepository and sends every
 * lifecycle and context call unchanged to one PssHibernateThreadContextWrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.CustomFieldDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class CustomFieldRepositoryImpl extends CustomFieldDao implements CustomFieldRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Hands the wrapper's data source identity to the DAO superclass so inherited queries share
     * the wrapper's identity; the protected constructor keeps creation within this package and
     * subclasses.
     */
    protected CustomFieldRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    /**
     * Saving changes is exactly the wrapper's commit, which is also where actions from
     * onSaveChanges are passed on.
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
