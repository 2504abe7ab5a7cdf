/*
 * Gives a repository its PssHibernateThreadContext while restricting two operations. Flags fixed
 * at construction decide whether commit and close reach the context or are silently ignored.
 * EntityRepositoryFactory sets them so that read-only repositories cannot commit and repositories
 * on a shared context cannot close it.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

import org.hibernate.Hibernate;

public class PssHibernateThreadContextWrapper {

    protected final PssHibernateThreadContext context;
    private final boolean committable;
    private final boolean closeable;

    protected PssHibernateThreadContextWrapper(
            PssHibernateThreadContext context,
            boolean committable,
            boolean closeable) {
        this.context = context;
        this.committable = committable;
        this.closeable = closeable;
    }

    public void close() {
        if (this.closeable) {
            this.context.close();
        }
    }

    public void commit() {
        if (this.committable) {
            this.context.commit();
        }
    }

    public void initialise(Object... args) {
        // Each argument is handed to the context separately and in order, so an empty call does
        // nothing.
        for (Object arg : args) {
            this.context.initialise(arg);
        }
    }

    public boolean isInitialised(Object arg) {
        // Asks Hibernate directly rather than this context, so the answer does not depend on the
        // flags or on which context loaded the object.
        return Hibernate.isInitialized(arg);
    }

    public void onCommit(Runnable action) {
        this.context.onCommit(action);
    }

    public void execute(Consumer<PssHibernateThreadContext> action) {
        action.accept(this.context);
    }

    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return function.apply(this.context);
    }

    public DataSourceIdentity getDataSourceIdentity() {
        // DAO constructors take this value, so every repository is bound to the database of the
        // context it was created with.
        return this.context.db.getIdentity();
    }
}
