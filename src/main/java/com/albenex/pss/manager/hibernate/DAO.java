package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.db.PssDatabase;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaDelete;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.ComponentType;
import org.hibernate.type.Type;

/**
 * Base of the DAOs of one entity class: loading, saving and deleting entities, and building and
 * running criteria queries over the entity in the current Hibernate session of the DAO's data
 * source.
 */
public abstract class DAO<E extends HibernateEntityBase> extends BaseDAO {

    /** Builds SQL fragments for the current database type. */
    protected static final DaoSqlDialect D = new DaoSqlDialect();

    protected final Class<E> entityClass;

    /** The predicates a query function adds; they are joined with "and" in the query's where. */
    public static class Predicates extends ArrayList<Predicate> {
        private static final long serialVersionUID = 1L;

        /** Adds each of the predicates. */
        public void add(Predicate... predicates) {
            Collections.addAll(this, predicates);
        }

        @Override
        public Predicate[] toArray() {
            return toArray(new Predicate[0]);
        }
    }

    /** Fills in a criteria query over the entity, adding where predicates. */
    @FunctionalInterface
    public interface CriteriaQueryFunctionWithPredicates<E> {
        void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<E> criteriaQuery, JpaRoot<E> root, Predicates predicates);
    }

    /** Fills in a criteria query over the entity with another result type, adding where predicates. */
    @FunctionalInterface
    public interface ResultCriteriaQueryFunctionWithPredicates<E, R> {
        void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<R> criteriaQuery, JpaRoot<E> root, Predicates predicates);
    }

    /** Fills in a criteria query over the entity, setting any where clause itself. */
    @FunctionalInterface
    public interface CriteriaQueryFunction<E> {
        void apply(HibernateCriteriaBuilder builder, JpaCriteriaQuery<E> criteriaQuery, JpaRoot<E> root);
    }

    /** Fills in a subquery over the entity, adding where predicates. */
    @FunctionalInterface
    public interface SubQueryFunctionWithPredicates<E, S> {
        void apply(HibernateCriteriaBuilder builder, JpaSubQuery<S> subQuery, JpaRoot<E> root, Predicates predicates);
    }

    /** A DAO of the core database. */
    protected DAO(Class<E> entityClass) {
        this(entityClass, PssDatabase.CORE_DATABASE_IDENTITY);
    }

    protected DAO(Class<E> entityClass, DataSourceIdentity identity) {
        super(identity);
        this.entityClass = entityClass;
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    protected HibernateCriteriaBuilder getCriteriaBuilder() {
        return getSession(false).getCriteriaBuilder();
    }

    // ---- loading

    public E get(Long id) {
        return id == null ? null : getSession(false).get(entityClass, id);
    }

    public E get(long id) {
        return getSession(false).get(entityClass, id);
    }

    /** Loads the entity again by its id; null if it was deleted. */
    public E get(E entity) {
        return entity == null ? null : get(entity.getId());
    }

    public boolean exists(Long id) {
        return get(id) != null;
    }

    /** Loads the entity with a pessimistic write lock, which holds until the transaction ends. */
    public E getLocked(Long id) {
        return id == null ? null : getSession(true).get(entityClass, id, LockMode.PESSIMISTIC_WRITE);
    }

    /** Loads the entity again with a pessimistic write lock; null if it was deleted. */
    public E getLocked(E entity) {
        return entity == null ? null : getLocked(entity.getId());
    }

    public List<E> findAll() {
        return findByCriteria(buildCriteriaQuery((b, q, r, p) -> {}));
    }

    public boolean contains(E entity) {
        return getSession(false).contains(entity);
    }

    // ---- saving

    /** Saves a new entity, or reattaches and saves a detached one. */
    @SuppressWarnings("deprecation")
    public void save(E entity) {
        getSession(true).saveOrUpdate(entity);
    }

    public void saveAll(Collection<? extends E> entities) {
        for (E e : entities)
            save(e);
    }

    /** Reattaches and saves a detached entity, written at once so that it has its new version when this returns. */
    @SuppressWarnings("deprecation")
    public void update(E entity) {
        getSession(true).update(entity);
        getSession(true).flush();
    }

    public void delete(E entity) {
        Session session = getSession(true);
        session.remove(session.contains(entity) ? entity : session.merge(entity));
    }

    public void delete(Collection<? extends E> entities) {
        for (E e : entities)
            delete(e);
    }

    /** Deletes every row of the entity's table in one statement. */
    public void deleteAll() {
        HibernateCriteriaBuilder builder = getCriteriaBuilder();
        JpaCriteriaDelete<E> delete = builder.createCriteriaDelete(entityClass);
        delete.from(entityClass);
        getSession(true).createMutationQuery(delete).executeUpdate();
    }

    public void evict(E entity) {
        getSession(false).evict(entity);
    }

    /** Evicts each of the entities from the session. */
    public void evict(Collection<?> entities) {
        Session session = getSession(false);
        for (Object e : entities)
            session.evict(e);
    }

    /** Evicts every instance of the entity class from the session, so they are read again when next used. */
    public void evictAll() {
        Session session = getSession(false);
        List<Object> loaded = new ArrayList<>();
        for (Map.Entry<Object, EntityEntry> e : ((SessionImplementor) session).getPersistenceContext().reentrantSafeEntityEntries())
            if (entityClass.isInstance(e.getKey()))
                loaded.add(e.getKey());
        loaded.forEach(session::evict);
    }

    public void refresh(E entity) {
        getSession(false).refresh(entity);
    }

    // ---- criteria queries

    protected JpaCriteriaQuery<E> buildCriteriaQuery(CriteriaQueryFunctionWithPredicates<E> queryFunction) {
        return buildCriteriaQueryForClass(queryFunction, entityClass);
    }

    /** A criteria query over a subclass of the entity, selecting that subclass. */
    protected <S extends E> JpaCriteriaQuery<S> buildCriteriaQueryForClass(CriteriaQueryFunctionWithPredicates<S> queryFunction, Class<S> subClass) {
        HibernateCriteriaBuilder builder = getCriteriaBuilder();
        JpaCriteriaQuery<S> query = builder.createQuery(subClass);
        JpaRoot<S> root = query.from(subClass);
        query.select(root);
        Predicates predicates = new Predicates();
        queryFunction.apply(builder, query, root, predicates);
        if (!predicates.isEmpty())
            query.where(predicates.toArray());
        return query;
    }

    protected <R> JpaCriteriaQuery<R> buildCriteriaQuery(ResultCriteriaQueryFunctionWithPredicates<E, R> queryFunction, Class<R> resultClass) {
        HibernateCriteriaBuilder builder = getCriteriaBuilder();
        JpaCriteriaQuery<R> query = builder.createQuery(resultClass);
        JpaRoot<E> root = query.from(entityClass);
        Predicates predicates = new Predicates();
        queryFunction.apply(builder, query, root, predicates);
        if (!predicates.isEmpty())
            query.where(predicates.toArray());
        return query;
    }

    protected JpaCriteriaQuery<E> buildCriteriaQuery(CriteriaQueryFunction<E> queryFunction) {
        HibernateCriteriaBuilder builder = getCriteriaBuilder();
        JpaCriteriaQuery<E> query = builder.createQuery(entityClass);
        JpaRoot<E> root = query.from(entityClass);
        query.select(root);
        queryFunction.apply(builder, query, root);
        return query;
    }

    protected <R> Query<R> createQuery(JpaCriteriaQuery<R> criteria) {
        Query<R> query = getSession(false).createQuery(criteria);
        query.setTimeout(computeStatementTimeoutSecs());
        return query;
    }

    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria) {
        return createQuery(criteria).list();
    }

    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria, Integer maxResults) {
        Query<R> query = createQuery(criteria);
        if (maxResults != null)
            query.setMaxResults(maxResults);
        return query.list();
    }

    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria, Integer maxResults, Integer firstResult) {
        Query<R> query = createQuery(criteria);
        if (maxResults != null)
            query.setMaxResults(maxResults);
        if (firstResult != null)
            query.setFirstResult(firstResult);
        return query.list();
    }

    /** As findByCriteria; the query selects the given result class. */
    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria, Class<R> resultClass) {
        return findByCriteria(criteria);
    }

    /** The results, locked as the lock mode says until the transaction ends. */
    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria, LockModeType lockMode) {
        return findByCriteria(criteria, lockMode, 0);
    }

    /** The results, locked as the lock mode says; at most maxResults of them unless it is 0. */
    protected <R> List<R> findByCriteria(JpaCriteriaQuery<R> criteria, LockModeType lockMode, int maxResults) {
        Query<R> query = createQuery(criteria);
        query.setLockMode(lockMode);
        if (maxResults > 0)
            query.setMaxResults(maxResults);
        return query.list();
    }

    protected <R> List<R> find(CriteriaQuery<R> criteria) {
        Query<R> query = getSession(false).createQuery(criteria);
        query.setTimeout(computeStatementTimeoutSecs());
        return query.list();
    }

    protected <R> List<R> getList(JpaCriteriaQuery<R> criteria) {
        return findByCriteria(criteria);
    }

    /** The single result of the query, or null; more than one result is an error. */
    protected <R> R findUniqueByCriteria(JpaCriteriaQuery<R> criteria) {
        return createQuery(criteria).uniqueResult();
    }

    protected <R> R findUniqueByCriteria(JpaCriteriaQuery<R> criteria, LockModeType lockMode) {
        Query<R> query = createQuery(criteria);
        query.setLockMode(lockMode);
        return query.uniqueResult();
    }

    /** The first of at most maxResults results, or null. */
    protected <R> R findUniqueByCriteria(JpaCriteriaQuery<R> criteria, int maxResults) {
        Query<R> query = createQuery(criteria);
        query.setMaxResults(maxResults);
        List<R> results = query.list();
        return results.isEmpty() ? null : results.get(0);
    }

    /** The single result of the query, or null; also for a plain JPA criteria query. */
    protected <R> R getUniqueByCriteriaQuery(CriteriaQuery<R> criteria) {
        Query<R> query = getSession(false).createQuery(criteria);
        query.setTimeout(computeStatementTimeoutSecs());
        return query.uniqueResult();
    }

    /** The single value a query (such as a count or max) selects, or null. */
    protected <R> R findUniqueResult(JpaCriteriaQuery<R> criteria) {
        return createQuery(criteria).uniqueResult();
    }

    protected long countByCriteria() {
        return countByCriteria((b, q, r, p) -> {});
    }

    protected long countByCriteria(CriteriaQueryFunctionWithPredicates<E> queryFunction) {
        HibernateCriteriaBuilder builder = getCriteriaBuilder();
        JpaCriteriaQuery<Long> query = builder.createQuery(Long.class);
        JpaRoot<E> root = query.from(entityClass);
        Predicates predicates = new Predicates();
        // The function sees the count query typed as an entity query; it may only add predicates.
        @SuppressWarnings({"unchecked", "rawtypes"})
        JpaCriteriaQuery<E> asEntityQuery = (JpaCriteriaQuery) query;
        queryFunction.apply(builder, asEntityQuery, root, predicates);
        query.select(builder.count(root));
        if (!predicates.isEmpty())
            query.where(predicates.toArray());
        Long count = createQuery(query).uniqueResult();
        return count == null ? 0 : count;
    }

    /** Runs a query with fetch joins, dropping the duplicate rows the joins produce. */
    protected <R> List<R> findByCriteriaWithFetchJoins(JpaCriteriaQuery<R> criteria) {
        return new ArrayList<>(new LinkedHashSet<>(findByCriteria(criteria)));
    }

    protected <R> List<R> findByCriteriaWithFetchJoins(JpaCriteriaQuery<R> criteria, Integer maxResults) {
        return new ArrayList<>(new LinkedHashSet<>(findByCriteria(criteria, maxResults)));
    }

    /** As findByCriteriaWithFetchJoins; the query selects the given result class. */
    protected <R> List<R> findByCriteriaWithFetchJoins(JpaCriteriaQuery<R> criteria, Class<R> resultClass) {
        return findByCriteriaWithFetchJoins(criteria);
    }

    protected <R> List<R> findByQueryWithFetchJoins(JpaCriteriaQuery<R> criteria) {
        return findByCriteriaWithFetchJoins(criteria);
    }

    /** Runs a query with fetch joins, dropping the duplicate rows the joins produce. */
    protected <R> List<R> findByQueryWithFetchJoins(Query<R> query) {
        return new ArrayList<>(new LinkedHashSet<>(query.list()));
    }

    /**
     * Deletes the entities the query selects, loading and deleting at most batchSize at a time so
     * that cascades run; returns the number deleted.
     */
    protected int findAndDeleteByCriteria(int batchSize, JpaCriteriaQuery<E> criteria) {
        int deleted = 0;
        Session session = getSession(true);
        while (true) {
            Query<E> query = createQuery(criteria);
            query.setMaxResults(batchSize);
            List<E> batch = query.list();
            for (E e : batch)
                session.remove(e);
            session.flush();
            deleted += batch.size();
            if (batch.size() < batchSize)
                return deleted;
        }
    }

    /**
     * Streams the results of a query without fetch joins to the processor, evicting each entity
     * once processed so the session does not grow.
     */
    protected <R> int processResultsWithNoJoinsByCriteria(JpaCriteriaQuery<R> criteria, QueryResultProcessor<R> processor) {
        Query<R> query = createQuery(criteria);
        query.setFetchSize(100);
        return processResultsWithNoJoins(query.scroll(ScrollMode.FORWARD_ONLY), processor);
    }

    protected <R> int processResultsWithNoJoinsByCriteria(JpaCriteriaQuery<R> criteria, Integer maxResults, Integer firstResult, QueryResultProcessor<R> processor) {
        Query<R> query = createQuery(criteria);
        query.setFetchSize(100);
        if (maxResults != null)
            query.setMaxResults(maxResults);
        if (firstResult != null)
            query.setFirstResult(firstResult);
        return processResultsWithNoJoins(query.scroll(ScrollMode.FORWARD_ONLY), processor);
    }

    /** As processResultsWithNoJoinsByCriteria, for a query already built. */
    protected <R> int processResultsWithNoJoinsByCriteria(Query<R> query, QueryResultProcessor<R> processor) {
        query.setFetchSize(100);
        return processResultsWithNoJoins(query.scroll(ScrollMode.FORWARD_ONLY), processor);
    }

    protected <R> int processResultsWithNoJoinsByCriteriaQuery(JpaCriteriaQuery<R> criteria, QueryResultProcessor<R> processor) {
        return processResultsWithNoJoinsByCriteria(criteria, processor);
    }

    @SuppressWarnings("unchecked")
    protected <R> int processResultsWithNoJoins(ScrollableResults<?> results, QueryResultProcessor<R> processor) {
        Session session = getSession(false);
        int processed = 0;
        try (results) {
            while (results.next()) {
                processed++;
                Object row = results.get();
                R result = (R) (row instanceof Object[] array && array.length == 1 ? array[0] : row);
                processor.process(result);
                if (result instanceof HibernateEntityBase && !session.isDirty())
                    session.evict(result);
            }
        }
        return processed;
    }

    // ---- enums and bulk inserts

    /** The ordinals of the enum values, for binding to integer columns. */
    protected static List<Integer> getOrdinals(Collection<? extends Enum<?>> values) {
        List<Integer> ordinals = new ArrayList<>(values.size());
        for (Enum<?> v : values)
            ordinals.add(v.ordinal());
        return ordinals;
    }

    protected AbstractEntityPersister getEntityPersister(E entity) {
        SessionImplementor session = (SessionImplementor) getSession(false);
        return (AbstractEntityPersister) session.getEntityPersister(null, entity);
    }

    /** The id, version and property columns of the entity's table, as a comma separated list. */
    protected String makeColumnNameList(AbstractEntityPersister ep) {
        List<String> names = new ArrayList<>();
        for (String c : ep.getIdentifierColumnNames())
            names.add(c);
        if (ep.isVersioned())
            names.add(ep.getPropertyColumnNames(ep.getVersionProperty())[0]);
        for (int i = 0; i < ep.getPropertyNames().length; i++) {
            if (!ep.getPropertyInsertability()[i] || (ep.isVersioned() && i == ep.getVersionProperty()))
                continue;
            for (String c : ep.getPropertyColumnNames(i))
                names.add(c);
        }
        return String.join(", ", names);
    }

    /**
     * A "(values (...), ...) " table of the entities' column values in the order of
     * makeColumnNameList, with each value bound as a positional parameter. New entities are given
     * ids from the entity's generator and version 0.
     */
    protected String makeValueSql(AbstractEntityPersister ep, SessionImplementor session, List<? extends E> entities, QueryParamList params) {
        StringBuilder sb = new StringBuilder("(values ");
        boolean firstRow = true;
        for (E entity : entities) {
            if (entity.getId() == null)
                entity.setId((Long) ep.getIdentifierGenerator().generate(session, entity));
            List<Object> values = new ArrayList<>();
            List<Integer> sqlTypes = new ArrayList<>();
            values.add(entity.getId());
            sqlTypes.add(Types.BIGINT);
            if (ep.isVersioned()) {
                values.add(entity.getVersion() == null ? Long.valueOf(0) : entity.getVersion());
                sqlTypes.add(Types.BIGINT);
            }
            Object[] propertyValues = ep.getValues(entity);
            for (int i = 0; i < propertyValues.length; i++) {
                if (!ep.getPropertyInsertability()[i] || (ep.isVersioned() && i == ep.getVersionProperty()))
                    continue;
                Type type = ep.getPropertyTypes()[i];
                int[] codes = type.getSqlTypeCodes(session.getFactory());
                Object v = propertyValues[i];
                // an embedded part gives one value per column
                Object[] parts = !(type instanceof ComponentType ct) ? new Object[] {v} : v == null ? new Object[codes.length] : ct.getPropertyValues(v);
                for (int c = 0; c < codes.length; c++) {
                    values.add(columnValue(parts[c]));
                    sqlTypes.add(codes[c]);
                }
            }
            if (!firstRow)
                sb.append(", ");
            firstRow = false;
            sb.append('(');
            for (int i = 0; i < values.size(); i++) {
                if (i > 0)
                    sb.append(", ");
                // a time or a null in a values list needs its type named (the driver sends it untyped, read as text)
                if (values.get(i) == null)
                    sb.append("cast(? as ").append(session.getFactory().getTypeConfiguration().getDdlTypeRegistry()
                            .getTypeName(sqlTypes.get(i), session.getFactory().getJdbcServices().getDialect())).append(')');
                else
                    sb.append(values.get(i) instanceof java.sql.Timestamp ? D.timestampCast("?") : "?");
                params.add(values.get(i));
            }
            sb.append(')');
        }
        sb.append(") ");
        return sb.toString();
    }

    /** The value stored in a single column for a property value. */
    private static Object columnValue(Object v) {
        if (v instanceof HibernateEntityBase e)
            return e.getId();
        if (v instanceof Enum<?> e)
            return e.ordinal();
        if (v instanceof Date d && !(v instanceof java.sql.Timestamp))
            return new java.sql.Timestamp(d.getTime());
        return v;
    }
}
