/*
 * Pairs the inherited device saved-search DAO with session and transaction control. Every
 * lifecycle method forwards unchanged to the PssHibernateThreadContextWrapper given at
 * construction.
 */
package com.albenex.pss.manager.repositories.impl;

import com.albenex.pss.manager.db.dao.DeviceSavedSearchDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.repositories.DeviceSavedSearchRepository;
import com.albenex.pss.manager.repositories.PssHibernateThreadContextWrapper;

import java.util.function.Consumer;
import java.util.function.Function;

public class DeviceSavedSearchRepositoryImpl extends DeviceSavedSearchDao implements DeviceSavedSearchRepository
{

  /**
   * Shared wrapper that owns the session; none of the methods below keep state of their own.
   */
  private final PssHibernateThreadContextWrapper contextWrapper;

  public DeviceSavedSearchRepositoryImpl(PssHibernateThreadContextWrapper contextWrapper) {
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
    // The runnable is registered with the wrapper to run on commit, not executed immediately.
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
