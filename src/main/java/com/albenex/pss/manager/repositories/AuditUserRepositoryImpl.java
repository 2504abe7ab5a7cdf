/*
 * Wraps the AuditUserDao queries as an AuditUserRepository. Each method passes its call to one
 * PssHibernateThreadContextWrapper and adds nothing of its own.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditUserDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class AuditUserRepositoryImpl extends AuditUserDao implements AuditUserRepository {
    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * The wrapper's data source identity goes to the DAO superclass, binding inherited queries to
     * it; being protected, construction is limited to this package and subclasses.
     */
    protected AuditUserRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    /**
     * Maps the repository's save onto the wrapper's commit, which is also when onSaveChanges
     * actions are handed to run.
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
