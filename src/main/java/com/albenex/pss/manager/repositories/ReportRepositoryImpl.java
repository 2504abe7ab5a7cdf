/*
 * Wraps ReportJobDao as a repository and routes session lifecycle, commit hooks and context
 * callbacks through one PssHibernateThreadContextWrapper. The constructor passes the wrapper's
 * data source identity to the DAO and keeps the wrapper in a final field. The delegating methods
 * and the inherited queries therefore use the same source.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ReportJobDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ReportRepositoryImpl extends ReportJobDao implements ReportRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ReportRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // The superclass needs the identity before the field is assigned, so it is read straight
        // from the parameter.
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
        return contextWrapper.isInitialised( argObject );
    }

    @Override
    public void onSaveChanges(Runnable onSaveChangesFunction) {
        contextWrapper.onCommit( onSaveChangesFunction );
    }

    /**
     * The consumer receives the wrapper's PssHibernateThreadContext; executeWithResult does the
     * same but returns the function's value.
     */
    @Override
    public void execute(Consumer<PssHibernateThreadContext> contextConsumer) {
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult( function );
    }
}
