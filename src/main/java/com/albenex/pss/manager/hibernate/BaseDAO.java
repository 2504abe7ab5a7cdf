/*
 * Base class for DAOs bound to one data source identity. It builds native SQL queries on the
 * current Hibernate session, using a per-thread statement timeout. On the first session lookup it
 * also runs a startup hook that subclasses can override.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.manager.db.dao.DaoUtil;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.query.BindableType;

public abstract class BaseDAO {

	public static final int MAX_QUERY_PARAMETERS = 2099;

	/**
	 * A ThreadLocal, so a timeout set on one thread never affects queries issued from another
	 * thread.
	 */
	private static final ThreadLocal<Integer> threadLocalStatementTimeoutSecs = new ThreadLocal<>();
	private static final int DEFAULT_STATEMENT_TIMEOUT_SECS = 3600;

	private boolean performedStartupChecks = false;

	protected final DataSourceIdentity identity;

	protected BaseDAO(DataSourceIdentity identity) {
		this.identity = identity;
	}

	public static void setThreadLocalStatementTimeoutSecs(Integer timeoutSecs) {
		threadLocalStatementTimeoutSecs.set(timeoutSecs);
	}

	protected <R> SQLQuery<R> createSQLQuery(String queryString, Class<R> resultClass) {
		return createSQLQuery(queryString, null, resultClass);
	}

	protected <R> SQLQuery<R> createSQLQuery(String queryString, Class<R> resultClass, String tableAlias) {
		return createSQLQuery(queryString, null, resultClass, tableAlias);
	}

	protected SQLQuery<?> createSQLQuery(String queryString) {
		return createSQLQuery(queryString, (QueryParamList) null);
	}

	/**
	 * Every overload ends here or in one of the two below, asking for a session that need not be
	 * modifiable.
	 */
	protected SQLQuery<?> createSQLQuery(String queryString, QueryParamList paramList) {
		return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(), queryString, paramList);
	}

	protected <R> SQLQuery<R> createSQLQuery(String queryString, QueryParamList paramList, Class<R> resultClass) {
		return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(), queryString, paramList, resultClass);
	}

	protected <R> SQLQuery<R> createSQLQuery(String queryString, QueryParamList paramList, Class<R> resultClass, String tableAlias) {
		return SQLQuery.createSQLQuery(getSession(false), computeStatementTimeoutSecs(), queryString, paramList, resultClass, tableAlias);
	}

	protected void flush() {
		getSession(true).flush();
	}

	/**
	 * The startup flag is set only after performStartupChecks returns, so if the checks throw they
	 * run again on the next call. The flag belongs to each DAO instance.
	 */
	protected Session getSession(boolean requireModifiableSession) {
		Session session = HibernateSessionContext.getSession(identity, requireModifiableSession);
		if (!performedStartupChecks) {
			performStartupChecks(session);
		}
		performedStartupChecks = true;
		return session;
	}

	/**
	 * A null or non-positive value means no override. For example, a value of 0 or -5 gives 3600
	 * seconds (one hour), and 30 gives 30.
	 */
	protected int computeStatementTimeoutSecs() {
		Integer statementTimeout = threadLocalStatementTimeoutSecs.get();
		if (statementTimeout == null || statementTimeout <= 0) {
			return DEFAULT_STATEMENT_TIMEOUT_SECS;
		}
		return statementTimeout;
	}

	protected void performStartupChecks(Session session) {
	}

	public static class QueryParamList {
		private final List<DaoUtil.QueryParameter<?>> parameters = new ArrayList<>();

		/**
		 * Positions are 1-based and follow insertion order: the first add gets position 1, the
		 * second gets 2, and so on, so parameters must be added in the order their placeholders
		 * appear.
		 */
		public <P> QueryParamList add(P value, BindableType<P> type) {
			parameters.add(new DaoUtil.QueryParameter<>(parameters.size() + 1, value, type));
			return this;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			return "QueryParams[" + sb.toString() + "]";
		}

		public <T> void setParameters(SQLQuery<T> query) {
			parameters.forEach((p) -> {
				p.apply(query);
			});
		}

		public void add(Object propertyValue) {
			parameters.add(new DaoUtil.QueryParameter<>(parameters.size() + 1, propertyValue));
		}
	}
}
