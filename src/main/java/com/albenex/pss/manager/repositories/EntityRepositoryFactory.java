/*
 * Builds repository instances from a contract interface by asking the resolver for the
 * implementation class and calling its constructor that takes a PssHibernateThreadContextWrapper.
 * Each public variant chooses which context the provider hands out and how the wrapper may treat
 * it. A repository from create or createOuter both commits and closes its context, while one from
 * createReadOnly closes it but never commits. The nested factory instead pins one context for
 * every repository it makes and keeps the commit and the close of that context to itself.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.Closeable;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class EntityRepositoryFactory {

    private final EntityRepositoryResolver entityRepositoryResolver;
    private final PssDatabaseContextProvider contextProvider;

    public EntityRepositoryFactory(
            EntityRepositoryResolver entityRepositoryResolver,
            PssDatabaseContextProvider contextProvider) {
        this.entityRepositoryResolver = entityRepositoryResolver;
        this.contextProvider = contextProvider;
    }

    public <E extends HibernateEntityBase, T extends EntityRepository<E>> T create(Class<T> clazz) {
        return this.create(clazz, contextProvider.getContext(), false, false);
    }

    public <E extends HibernateEntityBase, T extends EntityRepository<E>> T createReadOnly(Class<T> clazz) {
        return this.create(clazz, contextProvider.getReadOnlyContext(), true, false);
    }

    public <E extends HibernateEntityBase, T extends EntityRepository<E>> T createOuter(Class<T> clazz, boolean joinable) {
        return this.create(clazz, contextProvider.getOuterContext(joinable), false, false);
    }

    public DataRepositoryFactoryWithSharedContext toFactoryWithSharedContext() {
        return new DataRepositoryFactoryWithSharedContext(contextProvider.getContext(), false);
    }

    public DataRepositoryFactoryWithSharedContext toFactoryWithSharedReadOnlyContext() {
        return new DataRepositoryFactoryWithSharedContext(contextProvider.getReadOnlyContext(), true);
    }

    public DataRepositoryFactoryWithSharedContext toFactoryWithSharedOuterContext(boolean joinable) {
        return new DataRepositoryFactoryWithSharedContext(this.contextProvider.getOuterContext(joinable), false);
    }

    /**
     * The flags are inverted into the wrapper: committable is !readOnly and closeable is !shared.
     * Traced: create passes (false,false), giving a wrapper (true,true); createReadOnly passes
     * (true,false), giving (false,true); the shared factory passes (readOnly,true), giving
     * (!readOnly,false).
     */
    protected <E extends HibernateEntityBase, T extends EntityRepository<E>> T create(
            Class<T> clazz,
            PssHibernateThreadContext context,
            boolean readOnly,
            boolean shared) {
        try {
            return entityRepositoryResolver
                    .resolve(clazz)
                    .getDeclaredConstructor(PssHibernateThreadContextWrapper.class)
                    .newInstance(new PssHibernateThreadContextWrapper(context, !readOnly, !shared));
        } catch(Exception e) {
            // Every failure is rethrown wrapped in a new RuntimeException. This covers the
            // resolver's own exception for an unmapped contract, a missing wrapper constructor,
            // and an exception thrown by that constructor. A context opened for this repository
            // alone is closed first, so that it is not left on the thread.
            RuntimeException failure = new RuntimeException(e);
            if (!shared) {
                try {
                    context.close();
                } catch (Error closing) {
                    failure.addSuppressed(closing);
                }
            }
            throw failure;
        }
    }

    /**
     * An inner, non-static class, so it can call the enclosing factory's create. Its constructor
     * is private, so instances come only from the toFactoryWith methods, each keeping whatever
     * context the provider returned at that call.
     */
    public class DataRepositoryFactoryWithSharedContext implements Closeable {

        private final PssHibernateThreadContext context;
        private final boolean readOnly;

        private DataRepositoryFactoryWithSharedContext(PssHibernateThreadContext context, boolean readOnly) {
            this.context = context;
            this.readOnly = readOnly;
        }

        public <E extends HibernateEntityBase, T extends EntityRepository<E>> T create(Class<T> clazz) {
            // Repositories made here are not closeable, so closing them leaves the shared context
            // open until this object's close runs.
            return EntityRepositoryFactory.this.create(clazz, this.context, this.readOnly, true);
        }

        public void execute(Consumer<PssHibernateThreadContext> action) {
            action.accept(this.context);
        }

        public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
            return function.apply(this.context);
        }

        @Override
        public void close() {
            this.context.close();
        }

        public void saveChanges() {
            if (!this.readOnly)
                this.context.commit();
        }

        public void onSaveChanges(Runnable action) {
            this.context.onCommit(action);
        }
    }
}
