/*
 * Builds the native SQL queries of the DAOs. Each factory creates a Hibernate native query from
 * the session, and wrap sets its timeout, puts a dynamic proxy that implements SQLQuery in front
 * of it, and binds the parameter list through that proxy. The proxy forwards each call to the
 * wrapped query. Calls to the redeclared builder methods are mapped to their NativeQuery
 * counterparts, and the proxy returns itself wherever the query returned itself, so chained calls
 * keep the SQLQuery type.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.hibernate.BaseDAO.QueryParamList;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.query.BindableType;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.TupleTransformer;
import org.hibernate.type.BasicTypeReference;

/**
 * A native SQL query of a DAO: a Hibernate {@link NativeQuery} with the DAO's statement timeout and
 * any positional parameters of a {@link QueryParamList} already applied.
 */
public interface SQLQuery<R> extends NativeQuery<R> {

    // The builder methods the DAOs chain, returning the SQLQuery itself.

    @Override
    SQLQuery<R> setParameter(String name, Object value);

    @Override
    <P> SQLQuery<R> setParameter(String name, P value, Class<P> type);

    @Override
    <P> SQLQuery<R> setParameter(String name, P value, BindableType<P> type);

    @Override
    @SuppressWarnings("rawtypes")
    SQLQuery<R> setParameterList(String name, Collection values);

    @Override
    <P> SQLQuery<R> setParameterList(String name, Collection<? extends P> values, BindableType<P> type);

    @Override
    SQLQuery<R> addScalar(String columnAlias);

    @Override
    @SuppressWarnings("rawtypes")
    SQLQuery<R> addScalar(String columnAlias, BasicTypeReference type);

    @Override
    @SuppressWarnings("rawtypes")
    SQLQuery<R> addEntity(String tableAlias, Class entityType);

    @Override
    SQLQuery<R> addJoin(String tableAlias, String path);

    @Override
    @SuppressWarnings("rawtypes")
    SQLQuery<R> addSynchronizedEntityClass(Class entityClass);

    /**
     * If the wrapped query returns itself from this call, the handler returns the proxy, so the
     * result is still a SQLQuery, now typed by the transformer's row type.
     */
    @Override
    <X> SQLQuery<X> setTupleTransformer(TupleTransformer<X> transformer);

    static SQLQuery<?> createSQLQuery(Session session, int timeoutSecs, String queryString, QueryParamList paramList) {
        // Without a result class the row type is unknown, hence the wildcard result.
        return wrap(session.createNativeQuery(queryString), timeoutSecs, paramList);
    }

    static <R> SQLQuery<R> createSQLQuery(Session session, int timeoutSecs, String queryString, QueryParamList paramList, Class<R> resultClass) {
        // A null result class falls back to the untyped native query, cast to R without a check.
        NativeQuery<R> query = resultClass == null ? (NativeQuery<R>) session.createNativeQuery(queryString) : session.createNativeQuery(queryString, resultClass);
        return wrap(query, timeoutSecs, paramList);
    }

    /** A query whose rows are entities of resultClass, selected under the table alias. */
    @SuppressWarnings("unchecked")
    static <R> SQLQuery<R> createSQLQuery(Session session, int timeoutSecs, String queryString, QueryParamList paramList, Class<R> resultClass, String tableAlias) {
        NativeQuery<R> query = (NativeQuery<R>) session.createNativeQuery(queryString);
        // The entity mapping is added before wrapping, so the returned SQLQuery already maps the
        // aliased columns to resultClass.
        query.addEntity(tableAlias, resultClass);
        return wrap(query, timeoutSecs, paramList);
    }

    @SuppressWarnings("unchecked")
    private static <R> SQLQuery<R> wrap(NativeQuery<R> query, int timeoutSecs, QueryParamList paramList) {
        // The timeout is in seconds and is set on the wrapped query itself, so it holds whatever
        // the caller later does with the proxy.
        query.setTimeout(timeoutSecs);
        InvocationHandler handler = new InvocationHandler() {
            // The proxy last seen by invoke. Each handler serves the one proxy built below, so
            // this is always that proxy.
            private Object self;

            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                self = proxy;
                if (method.getDeclaringClass() == Object.class) {
                    // java.lang.reflect.Proxy routes only equals, hashCode and toString of Object
                    // to the handler. They are answered by the proxy's identity, so two proxies
                    // are equal only when they are the same object.
                    return switch (method.getName()) {
                        case "equals" -> proxy == args[0];
                        case "hashCode" -> System.identityHashCode(proxy);
                        // The only case left is toString, which shows the SQL text.
                        default -> "SQLQuery[" + query.getQueryString() + "]";
                    };
                }
                try {
                    // The builder methods redeclared here are run as the NativeQuery methods they
                    // override.
                    Method target = method.getDeclaringClass() == SQLQuery.class
                            ? NativeQuery.class.getMethod(method.getName(), method.getParameterTypes()) : method;
                    // A method not redeclared by SQLQuery belongs to NativeQuery or one of its
                    // parents, so the wrapped query runs it as it is.
                    Object result = target.invoke(query, args);
                    // Builder methods return the query itself; the caller keeps the SQLQuery.
                    return result == query ? self : result;
                } catch (InvocationTargetException e) {
                    // Rethrows what the query method threw rather than the reflection wrapper, so
                    // callers see the same exception as from a direct call.
                    throw e.getCause();
                }
            }
        };
        SQLQuery<R> sqlQuery = (SQLQuery<R>) Proxy.newProxyInstance(SQLQuery.class.getClassLoader(), new Class<?>[] {SQLQuery.class}, handler);
        // Parameters are bound through the proxy, so the list's calls go through the handler and
        // can chain on the SQLQuery. A null list binds nothing.
        if (paramList != null)
            paramList.setParameters(sqlQuery);
        return sqlQuery;
    }
}
