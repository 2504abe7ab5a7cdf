/*
 * Combines the audit-entry queries inherited from AuditEntryDao with the repository's unit-of-work
 * operations. Each of those operations is passed unchanged to one PssHibernateThreadContextWrapper
 * supplied at construction. As a result, closing, committing, initialisation checks and commit
 * callbacks all act on that single wrapper.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.util.function.Consumer;
import java.util.function.Function;

public class AuditEntryRepositoryImpl extends AuditEntryDao implements AuditEntryRepository {
  private final PssHibernateThreadContextWrapper contextWrapper;

  /**
   * Protected, so only subclasses or code in this package can create instances.
   */
  protected AuditEntryRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
    this.contextWrapper = contextWrapper;
  }

  @Override
  public void close() {
    contextWrapper.close();
  }

  /**
   * saveChanges maps to the wrapper's commit, and actions registered through onSaveChanges go to
   * the wrapper's onCommit.
   */
  @Override
  public void saveChanges() {
    contextWrapper.commit();
  }

  @Override
  public void initialise(Object... args) {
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
