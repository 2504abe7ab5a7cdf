/*
 * Pairs the inherited dock-controller saved-search DAO with session and transaction control. Every
 * lifecycle method forwards unchanged to the PssHibernateThreadContextWrapper given at
 * construction.
 */
package com.albenex.pss.manager.repositories.impl;

import com.albenex.pss.manager.db.dao.DockControllerSavedSearchDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.repositories.DockControllerSavedSearchRepository;
import com.albenex.pss.manager.repositories.PssHibernateThreadContextWrapper;

import java.util.function.Consumer;
import java.util.function.Function;

public class DockControllerSavedSearchRepositoryImpl extends DockControllerSavedSearchDao implements DockControllerSavedSearchRepository

{
  /**
   * Shared wrapper that owns the session; this class holds no other state.
   */
  private final PssHibernateThreadContextWrapper contextWrapper;

  public DockControllerSavedSearchRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
    this.contextWrapper = contextWrapper;
  }

  @Override
  public void close()
  {
    contextWrapper.close();
  }

  @Override
  public void saveChanges()
  {
    // saveChanges maps onto the wrapper's commit.
    contextWrapper.commit();
  }

  @Override
  public void initialise(Object... objects)
  {
    contextWrapper.initialise(objects);
  }

  @Override
  public boolean isInitialised(Object o)
  {
    return contextWrapper.isInitialised(o);
  }

  @Override
  public void onSaveChanges(Runnable runnable)
  {
    // The runnable is handed to the wrapper to run on commit, not executed immediately.
    contextWrapper.onCommit(runnable);
  }

  @Override
  public void execute(Consumer<PssHibernateThreadContext> consumer)
  {
    contextWrapper.execute(consumer);
  }

  @Override
  public <T> T executeWithResult(Function<PssHibernateThreadContext, T> function)
  {
    return contextWrapper.executeWithResult(function);
  }

}
