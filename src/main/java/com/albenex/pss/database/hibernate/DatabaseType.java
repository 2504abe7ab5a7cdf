/*
 * Records which database product is in use. A per-thread value overrides the process-wide default,
 * and get throws an Error when neither has been set.
 */
package com.albenex.pss.database.hibernate;

public enum DatabaseType {
	SQLSERVER, POSTGRES;

	private static DatabaseType databaseType;
	/**
	 * Per-thread override. Setting it to null makes the thread fall back to the process-wide
	 * value.
	 */
	private static ThreadLocal<DatabaseType> threadDatabaseType = new ThreadLocal<>();

	public static DatabaseType get() {
		DatabaseType dt = threadDatabaseType.get();
		if (dt == null)
			dt = databaseType;
		if (dt == null)
			throw new Error("databaseType not set");
		return dt;
	}

	public static boolean isDatabaseTypeSet() {
		return threadDatabaseType.get() != null || databaseType != null;
	}

	public static void setDatabaseType(DatabaseType databaseType) {
		DatabaseType.databaseType = databaseType;
	}

	public static void setThreadLocalDatabaseType(DatabaseType databaseType) {
		threadDatabaseType.set(databaseType);
	}

	public static DatabaseType getThreadLocalDatabaseType() {
		return threadDatabaseType.get();
	}
}
