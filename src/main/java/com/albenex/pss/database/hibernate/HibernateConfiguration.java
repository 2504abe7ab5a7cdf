/*
 * Assembles the Hibernate configuration in three steps. Static initializers quiet Hibernate's
 * logging and set JVM-wide system properties, including the dialect chosen from DatabaseType. The
 * constructor then adds the pool properties, naming strategies, constraint column ordering, the
 * shared interceptor and the statement inspector. Finally it registers the registry's entities,
 * auxiliary objects and join entities. DatabaseType must be set before this class is first loaded,
 * because the static block reads it.
 */
package com.albenex.pss.database.hibernate;

import com.albenex.pss.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.io.output.NullWriter;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;
import org.hibernate.boot.model.relational.ColumnOrderingStrategyLegacy;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Constraint;
import org.hibernate.mapping.PrimaryKey;

public class HibernateConfiguration extends Configuration {
	private static final Log LOG = Log.makeLog();

	/**
	 * Compile-time switches. LOG_ANNOTATIONS enables the reflective annotation dump in the
	 * constructor, and LOG_SQL is passed through as hibernate.show_sql.
	 */
	private static final boolean LOG_ANNOTATIONS = false;
	private static final boolean LOG_SQL = false;

	static {
		// Keeps Hibernate's own log output to severe messages only.
		Log.setLogLevel("org.hibernate", Level.SEVERE);
	}

	static {
		// Runs once, at class load. If no DatabaseType is visible on the loading thread,
		// getDialectClassName throws and class initialization fails. These values go into system
		// properties, not into this configuration's own properties.
		System.setProperty("hibernate.dialect", getDialectClassName());
		System.setProperty("jakarta.persistence.schema-generation.scripts.action", "create");
		// Schema creation is requested here, but the constructor sends the generated create script
		// to a NullWriter.
		System.setProperty("hibernate.hbm2ddl.auto", "create");
		System.setProperty("hibernate.query.sql.jdbc_style_params_base", "true");
		// Hibernate reads and writes time values in UTC.
		System.setProperty("hibernate.jdbc.time_zone", "UTC");
		// Instants are stored like dates, in timestamp columns without a time zone.
		System.setProperty("hibernate.type.preferred_instant_jdbc_type", "TIMESTAMP");
	}

	public HibernateConfiguration(HibernateConnectionPoolSettings hibernateConnectionPoolSettings, DatabaseEntityRegistry entityRegistry, IdentityInterceptor identityInterceptor) {
		// Starts from empty metadata sources, and everything is added by the calls that follow.
		super(new MetadataSources());
		// Pool properties are added first, so a later addProperties call in this constructor can
		// override the same key.
		setupProperties(hibernateConnectionPoolSettings);
		
		setPhysicalNamingStrategy(ImprovedPhysicalNamingStrategy.INSTANCE);
		setImplicitNamingStrategy(ImprovedImplicitNamingStrategy.INSTANCE);

		setColumnOrderingStrategy(new ColumnOrderingStrategyLegacy() {
			@Override
			public List<Column> orderConstraintColumns(Constraint constraint,
					Metadata metadata) {
				// The primary key columns of pss_user_principals are emitted in reverse order.
				if (constraint instanceof PrimaryKey && constraint.getTable().getName().equals("pss_user_principals")) {
					// Reverses a copy rather than the list returned by getColumns.
					ArrayList<Column> columns = new ArrayList<>(constraint.getColumns());
					Collections.reverse(columns);
					return columns;
				} else {
					// Every other constraint keeps the legacy column order.
					return super.orderConstraintColumns(constraint, metadata);
				}
			}

		}); 
			
		// The interceptor instance is supplied by HibernateContext, which passes the same one to
		// every configuration it makes.
		setInterceptor(identityInterceptor);
		// Hibernate passes every SQL statement through SqlQueryRecorder.INSTANCE before executing
		// it.
		setStatementInspector(SqlQueryRecorder.INSTANCE);

		if (LOG_ANNOTATIONS) {
			for (Class<? extends HibernateEntityBase> entityClass : entityRegistry.getEntities()) {
				logAnnotations(entityClass, entityClass);
			}
		}

		// In the order of their names, as the registry's set has none: the subclasses' columns of a
		// single table follow the order their classes are added in.
		entityRegistry.getEntities().stream().sorted(Comparator.comparing(Class::getName)).forEach(this::addAnnotatedClass);
		Set<AuxiliaryDatabaseObject> auxiliaries = entityRegistry.getAuxiliaries();
		// A null auxiliaries set is tolerated and skipped. A null entity or join set would throw a
		// NullPointerException in its loop.
		if (auxiliaries != null)
			for (AuxiliaryDatabaseObject obj : auxiliaries)
				addAuxiliaryDatabaseObject(obj);
		for (Class<? extends HibernateJoinEntity> entityClass : entityRegistry.getJoins())
			addAnnotatedClass(entityClass);

		Properties myProps = new Properties();
		// Discard the generated schema creation script.
		myProps.put("jakarta.persistence.schema-generation.scripts.create-target", NullWriter.INSTANCE);
		addProperties(myProps);
	}

	private void setupProperties(HibernateConnectionPoolSettings hibernateConnectionPoolSettings) {

		Properties props = new Properties();
		// Turns off the second-level cache. It also stops Hibernate from consulting JDBC metadata
		// for its defaults while it boots.
		props.setProperty("hibernate.cache.use_second_level_cache", "false");

		props.setProperty("hibernate.show_sql", Boolean.toString(LOG_SQL));
		props.setProperty("hibernate.format_sql", "true");
		props.setProperty("hibernate.temp.use_jdbc_metadata_defaults", "false");
		
		Map<String, Object> connectionPoolProperties = hibernateConnectionPoolSettings.getConfigurationProperties();
		// Pool values can be objects, such as a DataSource, which is why they go in with putAll
		// rather than setProperty.
		props.putAll(connectionPoolProperties);

		addProperties(props);
	}

	/**
	 * Recurses to the top of the hierarchy first, so annotations are logged from the root class
	 * down to the entity. Each line is prefixed with the entity's name.
	 */
	private void logAnnotations(Class<? extends HibernateEntityBase> entityClass, Class<?> type) throws SecurityException {
		Class<?> superclass = type.getSuperclass();
		if (superclass != null)
			logAnnotations(entityClass, superclass);
		for (Annotation ann : type.getDeclaredAnnotations())
			LOG.info(entityClass.getName() + ": " + ann);
		for (Method method : type.getDeclaredMethods())
			for (Annotation ann : method.getDeclaredAnnotations())
				LOG.info(entityClass.getName() + "." + method.getName() + "(): " + ann);
	}

	/**
	 * Called from the static initializer. It uses whichever DatabaseType get returns on the
	 * loading thread, with a thread-local value taking precedence.
	 */
	protected static String getDialectClassName() {
		return switch (DatabaseType.get()) {
		case SQLSERVER -> SQLServerExtendedDialect.class.getName();
		case POSTGRES -> PostgresExtendedSQLDialect.class.getName();
		};
	}
}
