/*
 * Repository for export jobs built on ExportJobDao, with each context operation forwarded
 * unchanged to its PssHibernateThreadContextWrapper. The factory creates it by reflection, and the
 * wrapper's flags decide whether saveChanges commits and whether close really closes.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.ExportJobDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class ExportJobRepositoryImpl extends ExportJobDao implements ExportJobRepository {

    private final PssHibernateThreadContextWrapper contextWrapper;

    protected ExportJobRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
        // Must read the data source identity from the parameter before the field exists, since the
        // DAO constructor runs first and needs it.
        super(contextWrapper.getDataSourceIdentity());
        this.contextWrapper = contextWrapper;
    }

    @Override
    public void close() {
        this.contextWrapper.close();
    }

    @Override
    public void saveChanges() {
        // Does nothing when the repository was created read-only, because the wrapper is then not
        // committable.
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
