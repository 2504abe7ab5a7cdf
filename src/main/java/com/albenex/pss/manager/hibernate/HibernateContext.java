/*
 * Access, for the older callers, to the Hibernate context of the core database: the schema name of
 * the current database type, suspending or committing the thread's core database context, and,
 * per database, pushing thread contexts and running work in a context of its own. All hand on to
 * the database.hibernate API.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DatabaseContext;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateSuspendedContext;
import com.albenex.pss.database.schema.DefaultSchemaResolver;
import com.albenex.pss.database.hibernate.HibernateThreadContext;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.sql.SQLException;

public class HibernateContext {

	/** Restores the suspended context when closed. */
	public static class SuspendedHibernateContext implements AutoCloseable {
		private final HibernateSuspendedContext suspended;

		SuspendedHibernateContext(HibernateSuspendedContext suspended) {
			this.suspended = suspended;
		}

		@Override
		public void close() {
			suspended.close();
		}
	}

	/** The current context of the older, session factory based kind on each thread. */
	private static final ThreadLocal<com.albenex.pss.manager.hibernate.HibernateThreadContext> legacyContext = new ThreadLocal<>();

	private final PssDatabase db;

	/**
	 * Makes the parent the thread's current context of the older kind again when the context closes;
	 * contexts must close in the reverse order of opening.
	 */
	static void popContext(com.albenex.pss.manager.hibernate.HibernateThreadContext context,
						   com.albenex.pss.manager.hibernate.HibernateThreadContext parent) {
		com.albenex.pss.manager.hibernate.HibernateThreadContext current = legacyContext.get();
		if (current != null && current != context) {
			throw new Error("Wrong context has been freed");
		}
		legacyContext.set(parent);
	}

	public HibernateContext(PssDatabase db) {
		this.db = db;
	}

	/**
	 * Makes the context the thread's current one for its data source, with sessions from this
	 * database; closing the context pops it again.
	 */
	public void pushContext(HibernateThreadContext context) {
		HibernateSessionContext.pushContext(context, db.createSessionProvider());
	}

	/**
	 * Runs the work in an outer context of this database that allows static access, so the work
	 * commits through {@link #commit()}; what the work leaves uncommitted is rolled back.
	 */
	public void runInDbContext(Thrunnable work) {
		try (PssHibernateThreadContext context = new PssHibernateThreadContext(db, HibernateThreadContext.ThreadContextMode.OUTER, true)) {
			pushContext(context);
			work.run();
		} catch (Error | RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw new Error(e);
		}
	}

	/** The fingerprint of the schema recorded in the database. */
	public String getSchemaFingerprint() {
		try {
			return db.getSchemaFingerprint();
		} catch (SQLException e) {
			throw new Error(e);
		}
	}

	/**
	 * Commits the thread's current core database context, which must allow static access.
	 */
	public static void commit() {
		HibernateThreadContext context = HibernateSessionContext.getCurrentContext(PssDatabase.CORE_DATABASE_IDENTITY);
		if (context == null || !context.allowStaticAccess()) {
			throw new Error("No thread context allowing static access");
		}
		context.commit();
	}

	/** The schema that holds the tables for the current database type. */
	public static String getSchemaName() {
		return new DefaultSchemaResolver().resolve(DatabaseContext.createDatabaseVendor(DatabaseType.get()));
	}

	/**
	 * Suspends the thread's core database context as if it had never been opened; closing the
	 * result restores it.
	 */
	public static SuspendedHibernateContext suspendEnclosingContext() {
		return new SuspendedHibernateContext(HibernateSessionContext.suspendEnclosingContext(PssDatabase.CORE_DATABASE_IDENTITY));
	}
}
