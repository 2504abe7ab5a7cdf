/*
 * Turns ReviewCycleDao into a ReviewCycleRepository whose lifecycle methods all forward to a
 * single PssHibernateThreadContextWrapper. The wrapper's data source identity configures the DAO
 * and is fixed for the object's life. Queries, commits and context callbacks therefore share it.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReviewCycleDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ReviewCycleRepositoryImpl extends ReviewCycleDao implements ReviewCycleRepository {

    /**
     * Final and set only in the constructor, so every delegated call hits the same wrapper.
     */
    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ReviewCycleRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super( contextWrapper.getDataSourceIdentity() );
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        contextWrapper.commit();
    }

    @Override
    public void initialise(Object... args) {
        contextWrapper.initialise( args );
    }

    @Override
    public boolean isInitialised(Object argObject) {
        // Answers from the wrapper; the repository keeps no initialisation state of its own.
        return contextWrapper.isInitialised( argObject );
    }

    @Override
    public void onSaveChanges(Runnable onSaveChangesFunction) {
        contextWrapper.onCommit( onSaveChangesFunction );
    }

    @Override
    public void execute(Consumer<PssHibernateThreadContext> contextConsumer) {
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult( function );
    }

}
