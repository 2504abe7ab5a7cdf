/*
 * Common contract for every entity repository: persistence operations on one entity type E, plus
 * commit, close and deferred commit actions. commit and onCommit are plain aliases of saveChanges
 * and onSaveChanges.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.Closeable;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;

public interface EntityRepository<E extends HibernateEntityBase> extends Closeable {

    /**
     * Redeclared without IOException, so callers, including try-with-resources blocks, need not
     * handle a checked exception.
     */
    void close();

    void saveChanges();

    default void commit() {
        this.saveChanges();
    }

    void delete(E entity);
    void evict(E entity);
    void evict(Collection<?> entities);
    void execute(Consumer<PssHibernateThreadContext> action);
    <T> T executeWithResult(Function<PssHibernateThreadContext, T> function);

    default E initialise(E entity) {
        // explicit array so the varargs overload is called rather than this method
        this.initialise(new Object[]{entity});
        // Returns the same instance so the call can be used inline or chained.
        return entity;
    }
    void initialise(Object... args);
    boolean isInitialised(Object arg);

    void onSaveChanges(Runnable action);

    default void onCommit(Runnable action) {
        this.onSaveChanges(action);
    }

    void save(E entity);
    void update(E entity);
}
