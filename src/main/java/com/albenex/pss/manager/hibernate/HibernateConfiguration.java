/*
 * Builds the Hibernate bootstrap configuration for the entity classes, join classes and auxiliary
 * database objects, with connection properties taken from a pool-settings object. The static block
 * sets JVM-wide system properties once at class load, including the dialect chosen from
 * DatabaseType.get() and script-based schema creation. Normally the generated create script is
 * discarded. getDdlForDatabaseType builds a session factory with the script sent to a
 * StringWriter, normalises the lines, parses and validates them, and caches the resulting DDL per
 * database type.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.hibernate.HibernateJoinEntity;
import com.albenex.pss.database.hibernate.IdentityInterceptor;
import com.albenex.pss.database.hibernate.ImprovedImplicitNamingStrategy;
import com.albenex.pss.database.hibernate.ImprovedPhysicalNamingStrategy;
import com.albenex.pss.database.hibernate.PostgresExtendedSQLDialect;
import com.albenex.pss.database.hibernate.SQLServerExtendedDialect;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.parser.SchemaParser;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.output.NullWriter;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;
import org.hibernate.boot.model.relational.ColumnOrderingStrategyLegacy;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Constraint;
import org.hibernate.mapping.PrimaryKey;

public class HibernateConfiguration extends Configuration {
  private static final Log LOG = Log.makeLog();
  /**
   * When switched to true, the constructor logs every class and method annotation of each entity
   * class and its superclasses.
   */
  private static final boolean LOG_ANNOTATIONS = false;
  private static final boolean LOG_SQL = false;

  /**
   * Filled only by getDdlForDatabaseType, so a second request for the same type returns the cached
   * list without building another session factory.
   */
  private final HashMap<DatabaseType, List<String>> schemaDdlCache = new HashMap<>();

  static {
    // System properties are process-wide, so these settings reach every Hibernate bootstrap in the
    // JVM; the dialect here is fixed from whatever DatabaseType.get() returns when the class
    // loads.
    Log.setLogLevel("org.hibernate", Level.SEVERE);

    System.setProperty(AvailableSettings.DIALECT, getDialectClassName());
    System.setProperty("jakarta.persistence.schema-generation.scripts.action", "create");
    System.setProperty(AvailableSettings.HBM2DDL_AUTO, "create");

    System.setProperty("hibernate.query.sql.jdbc_style_params_base", "true");

    // Always use UTC for JDBC time values.
    System.setProperty(AvailableSettings.JDBC_TIME_ZONE, "UTC");
  }

  /**
   * annotatedClasses and joinClasses must be non-null because they are iterated directly, while a
   * null auxilliaryObjects list is skipped.
   */
  HibernateConfiguration(HibernateConnectionPoolSettings hibernateConnectionPoolSettings, Set<Class<? extends HibernateEntityBase>> annotatedClasses, List<AuxiliaryDatabaseObject> auxilliaryObjects, IdentityInterceptor identityInterceptor, Set<Class<? extends HibernateJoinEntity>> joinClasses) {
    super(new MetadataSources());

    setupProperties(hibernateConnectionPoolSettings);

    // Use our own naming strategy.
    setPhysicalNamingStrategy(ImprovedPhysicalNamingStrategy.INSTANCE);
    setImplicitNamingStrategy(ImprovedImplicitNamingStrategy.INSTANCE);

    // Constraint columns keep the legacy order, except that the primary key of pss_user_principals
    // is reversed; for example, key columns (a, b) are emitted as (b, a).
    setColumnOrderingStrategy(new ColumnOrderingStrategyLegacy() {
      @Override
      public List<Column> orderConstraintColumns(Constraint constraint, Metadata metadata) {
        // The primary key of pss_user_principals uses the reverse column order
        if (constraint instanceof PrimaryKey && constraint.getTable().getName().equals("pss_user_principals")) {
          // Reversing a copy leaves the constraint's own column list in its original order.
          ArrayList<Column> ret = new ArrayList<>(constraint.getColumns());
          Collections.reverse(ret);
          return ret;
        } else {
          return super.orderConstraintColumns(constraint, metadata);
        }
      }
    });

    setInterceptor(identityInterceptor);

    // Hibernate passes every SQL statement to the statement inspector before it runs.
    setStatementInspector(SqlQueryRecorder.INSTANCE);

    // add each class
    for (Class<? extends HibernateEntityBase> clazz : annotatedClasses) {
      addAnnotatedClass(clazz);
      if (LOG_ANNOTATIONS) {
        logAnnotations(clazz, clazz);
      }
    }

    // add the custom auxilliaryObjects
    if(auxilliaryObjects != null) {
      for (AuxiliaryDatabaseObject obj : auxilliaryObjects) {
        addAuxiliaryDatabaseObject(obj);
      }
    }

    // add the join objects as annotated classes
    for (Class<? extends HibernateJoinEntity> joinClass : joinClasses) {
      addAnnotatedClass(joinClass);
    }

    // Discard the generated DDL script by default
    Properties myProps = new Properties();
    // This is added last, so a NullWriter is the create-script target for normal builds;
    // getDdlForDatabaseType replaces it with a StringWriter when it needs the text.
    myProps.put("jakarta.persistence.schema-generation.scripts.create-target", NullWriter.INSTANCE);
    addProperties(myProps);
  }

  private void setupProperties(HibernateConnectionPoolSettings hibernateConnectionPoolSettings) {
    // Set other properties
    Properties props = new Properties();
    props.setProperty(AvailableSettings.USE_SECOND_LEVEL_CACHE, "false");
    props.setProperty(AvailableSettings.SHOW_SQL, Boolean.toString(LOG_SQL));
    props.setProperty(AvailableSettings.FORMAT_SQL, "true");
    props.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");

    // Now add Connection Pool properties
    Map<String, Object> connectionPoolProperties = hibernateConnectionPoolSettings.getConfigurationProperties();
    // Pool properties go in after the defaults above, so a pool key with the same name replaces
    // the default.
    props.putAll(connectionPoolProperties);

    addProperties(props);
  }

  /**
   * Recurses to the superclass before logging, so output runs from the top of the hierarchy down
   * to currentClass, with every line prefixed by the entity's name.
   */
  private void logAnnotations(Class<? extends HibernateEntityBase> entityClass, Class<?> currentClass) throws SecurityException {
    Class<?> superclass = currentClass.getSuperclass();
    if (superclass != null) {
      logAnnotations(entityClass, superclass);
    }

    for (Annotation annotation : currentClass.getDeclaredAnnotations()) {
      LOG.info(entityClass.getName() + ": " + annotation);
    }

    for (Method method : currentClass.getDeclaredMethods()) {
      for (Annotation annotation : method.getDeclaredAnnotations()) {
        LOG.info(entityClass.getName() + "." + method.getName() + "(): " + annotation);
      }
    }
  }

  /**
   * Any failure, including a failed schema check, leaves the cache unchanged, so the next call for
   * that type tries again.
   */
  public List<String> getDdlForDatabaseType(DatabaseType type) throws Exception {
    if(schemaDdlCache.containsKey(type)) {
      return schemaDdlCache.get(type);
    } else {
      // The caller's thread-local type is saved so the finally block can put it back even when the
      // build or validation throws.
      DatabaseType currentType = DatabaseType.getThreadLocalDatabaseType();
      try {
        DatabaseType.setThreadLocalDatabaseType(type);

        // set the dialect name
        Properties props = getProperties();
        // The dialect name is recomputed after the requested type has been set on this thread, and
        // the value is written into this configuration's properties.
        props.setProperty(AvailableSettings.DIALECT, HibernateConfiguration.getDialectClassName());

        // Output it
        StringWriter receiver = new StringWriter();

        Properties myProps = new Properties();
        myProps.put("jakarta.persistence.schema-generation.scripts.create-target", receiver);
        addProperties(myProps);

        // The factory is built only so that schema generation writes the create script into
        // receiver, and it is closed straight away.
        SessionFactory db = buildSessionFactory();
        db.close();

        // confirm the ddl can be parsed
        String schemaDdlString = receiver.getBuffer().toString();
        // Splits on LF or CRLF, trims each line, lowercases it with Locale.ROOT so the result
        // doesn't depend on the default locale, and drops blank lines. For example, "  CREATE
        // TABLE Foo (\r\n" becomes "create table foo (".
        String[] split = schemaDdlString.split("\\r?\\n");
        ArrayList<String> schemaDdl = new ArrayList<>();

        for (String s : split) {
          s = s.trim().toLowerCase(Locale.ROOT);
          if(!StringUtil.isEmpty(s)) {
            schemaDdl.add(s);
          }
        }

        Schema schema = SchemaParser.createSchema(StringUtil.join(schemaDdl, System.lineSeparator()), "ddl");

        try {
          schema.checkValid();
        } catch(Throwable t) {
          // Before the same throwable is rethrown, the normalised DDL is logged so the rejected
          // script can be inspected.
          LOG.info("DDL:\n%s", StringUtil.join(schemaDdl, System.lineSeparator()));
          throw t;
        }

        // The parsed schema's DDL is cached, not the raw script lines.
        schemaDdlCache.put(type,  schema.getDdl());
        return schema.getDdl();
      } finally {
        // Restores the caller's type and recomputes the dialect from it, so later builds don't
        // keep the type requested here.
        DatabaseType.setThreadLocalDatabaseType(currentType);
        Properties props = getProperties();
        props.setProperty(AvailableSettings.DIALECT, HibernateConfiguration.getDialectClassName());
      }
    }
  }

  static String getDialectClassName() {
    // This switch expression has no default, so it must list every DatabaseType constant to
    // compile.
    return switch (DatabaseType.get()) {
      case SQLSERVER -> SQLServerExtendedDialect.class.getName();
      case POSTGRES -> PostgresExtendedSQLDialect.class.getName();
    };
  }
}
