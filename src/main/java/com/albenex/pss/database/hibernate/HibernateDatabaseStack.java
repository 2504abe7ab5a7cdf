/*
 * Base for a stack that combines a DatabaseContext, a HibernateContext and a DAO of type T. The
 * DatabaseContext supplies the pool, administrative connections and schema migrations. The
 * protected create builds the database context, wraps its pool in a HibernateContext, and lets a
 * subclass factory construct the concrete stack. close tears things down in reverse order: the
 * session factory first, then the database context.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.DatabaseCreateConfig;
import com.albenex.pss.database.connection.DatabaseConnectionException;
import com.albenex.pss.database.connection.DatabaseConnectionProvider;
import com.albenex.pss.database.schema.MigrationPlan;
import com.albenex.pss.database.schema.MigrationPlannerFactory;
import com.albenex.pss.database.schema.SchemaMigrationException;

import jakarta.validation.constraints.NotNull;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

public abstract class HibernateDatabaseStack<T> implements Closeable {
  private final DatabaseContext context;
  private final HibernateContext hibernateContext;
  /**
   * Public and final, so callers reach the data-access object directly.
   */
  public final T dao;

  /**
   * Lets the generic create construct the concrete subclass without reflection.
   */
  protected interface HibernateDatabaseStackFactory<S extends HibernateDatabaseStack<?>> {
    S create(DatabaseContext databaseContext, HibernateContext hibernateContext);
  }

  protected HibernateDatabaseStack(
      DatabaseContext context, HibernateContext hibernateContext, T dao) {
    this.context = context;
    this.hibernateContext = hibernateContext;
    this.dao = dao;
  }

  protected static <S extends HibernateDatabaseStack<?>> S create(
      DatabaseCreateConfig config,
      MigrationPlannerFactory migrationPlannerFactory,
      DatabaseEntityRegistry entityRegistry,
      HibernateDatabaseStackFactory<S> factory)
      throws DatabaseConnectionException {
    DatabaseContext databaseContext = DatabaseContext.create(config, migrationPlannerFactory);
    try {
      HibernateContext hibernateContext =
          new HibernateContext(databaseContext.getConnectionPool(), entityRegistry);
      return factory.create(databaseContext, hibernateContext);
    } catch (RuntimeException e) {
      databaseContext.close();
      throw e;
    }
  }

  /**
   * Hook that runs with the migration connection before the schema is updated. The default does
   * nothing.
   */
  protected void beforeSchemaUpdate(Connection connection) throws SchemaMigrationException {}

  public void executeMigrations(MigrationPlan plan)
      throws SchemaMigrationException, SQLException {
    context.executeMigrations(plan, this::beforeSchemaUpdate);
  }

  /**
   * Hands out plain JDBC connections from the database context, separate from Hibernate sessions.
   */
  public @NotNull DatabaseConnectionProvider getAdministrativeConnectionProvider() {
    return context.getConnectionProvider();
  }

  public MigrationPlan getSchemaMigrationPlan() throws SQLException, SchemaMigrationException {
    return context.getSchemaMigrationPlan();
  }

  public @NotNull HibernateSessionProvider createSessionProvider() {
    return hibernateContext.createSessionProvider();
  }

  @Override
  public void close() {
    hibernateContext.closeSessionFactory();
    context.close();
  }
}
