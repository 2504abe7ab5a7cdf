/*
 * Wraps ThemeResourceDao as a ThemeResourceRepository and forwards each lifecycle and context
 * method to one PssHibernateThreadContextWrapper. The constructor gives the DAO the wrapper's data
 * source identity and keeps the wrapper in a final field. Theme queries and commit, close and
 * execute calls share the same context.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ThemeResourceDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ThemeResourceRepositoryImpl extends ThemeResourceDao implements ThemeResourceRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    /**
     * Protected constructor: instances come from subclasses or this package only, and the wrapper
     * must be non-null.
     */
    protected ThemeResourceRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        super( contextWrapper.getDataSourceIdentity() );
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        // Closing is left entirely to the wrapper; the repository has no resources of its own.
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

    @Override
    public void execute(Consumer<PssHibernateThreadContext> contextConsumer) {
        contextWrapper.execute( contextConsumer );
    }

    @Override
    public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function) {
        return contextWrapper.executeWithResult( function );
    }
}
