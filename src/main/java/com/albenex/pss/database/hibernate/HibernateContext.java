/*
 * Owns one lazily built SessionFactory for a given pool and entity registry. Session providers
 * build the factory on first use and open a new session on each call. closeSessionFactory throws
 * the factory away so the next use rebuilds it, while the pool stays open.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.connection.DatabaseConnectionPool;

import java.util.Objects;

import org.hibernate.SessionFactory;

public class HibernateContext {
  private final DatabaseConnectionPool connectionPool;
  private final DatabaseEntityRegistry entities;
  private SessionFactory sessionFactory;
  private final IdentityInterceptor identityInterceptor;

  public HibernateContext(
      DatabaseConnectionPool connectionPool, DatabaseEntityRegistry entities) {
    // A single interceptor instance is shared by every configuration this context makes, including
    // rebuilt ones.
    this.identityInterceptor = new IdentityInterceptor();
    Objects.requireNonNull(entities);
    Objects.requireNonNull(connectionPool);
    this.connectionPool = connectionPool;
    this.entities = entities;
  }

  public HibernateConfiguration makeConfiguration() {
    return new HibernateConfiguration(
        HibernateConnectionPoolSettingsFactory.createSettings(connectionPool),
        entities,
        identityInterceptor);
  }

  /**
   * Synchronized so that concurrent first calls build only one factory.
   */
  private synchronized SessionFactory getSessionFactory() {
    if (sessionFactory == null) sessionFactory = buildSessionFactory();
    return sessionFactory;
  }

  private SessionFactory buildSessionFactory() {
    return makeConfiguration().buildSessionFactory();
  }

  /** Closes the session factory, but not the backing connection pool. */
  public synchronized void closeSessionFactory() {
    if (sessionFactory != null) {
      sessionFactory.close();
      sessionFactory = null;
    }
  }

  public HibernateSessionProvider createSessionProvider() {
    // The factory is looked up on every call, so a provider keeps working after
    // closeSessionFactory by triggering a rebuild.
    return () -> getSessionFactory().openSession();
  }

  public static long getLowestUnsavedReplicatableVersionNumber() {
    return HibernateThreadContext.getLowestUnsavedReplicatableVersionNumber();
  }
}
