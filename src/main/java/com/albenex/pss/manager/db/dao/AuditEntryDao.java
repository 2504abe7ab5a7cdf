/*
 * Reads, searches, bulk-inserts and purges audit log entries, mixing typed criteria queries with
 * native SQL over the audit_log table. The main search path runs from find or process through
 * createSearchCriteria, which builds the query with buildCriteriaQueryWithJoins, adds the filter
 * conditions in applyPredicates and the sort keys in applyOrder, then applies paging and timeout
 * settings. Report methods stream large result sets to a caller-supplied processor through
 * forward-only scrolls or a stateless session, so results are not gathered into one list. A
 * per-thread flag shared through the static ThreadLocal records that save wrote an entry on the
 * current thread.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.OrderableQuery;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditEntry_;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocation_;
import com.albenex.pss.manager.model.AuditLogTranslation;
import com.albenex.pss.manager.model.AuditLogTranslation_;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.AuditUser_;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Basestation_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.model.reports.devicefieldtrip.AuditFieldTripEvent;
import com.albenex.pss.manager.model.reports.userassignment.AssignmentReport;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.metamodel.SingularAttribute;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class AuditEntryDao extends DAO<AuditEntry> {
    /**
     * Timeout in seconds, set on search queries only when find is called with extendTimeout true;
     * otherwise the session default applies.
     */
    private static final int LONG_QUERY_TIMEOUT_SECONDS = 600;

    private final static int AUDIT_ENTRY_COLUMN_COUNT = 19;

    /**
     * Largest number of entries written by one insert statement in saveMultiIgnoringDuplicates.
     * Longer lists are cut into slices of this size, so 250 entries become statements of 110, 110
     * and 30 rows.
     */
    public final static int MAX_AUDIT_ENTRIES_PER_SAVED_BATCH = 110;

    private static final Log LOG = Log.makeLog();

    /**
     * Sets this thread's audit flag. save only ever sets it to true, so resetting it to false or
     * null is left to callers of this method.
     */
    public static void setThreadLocalApiAudit(Boolean hasAudited) {
        threadLocalApiAudit.set(hasAudited);
    }

    /**
     * Returns null, not false, when nothing has set the flag on the current thread, so callers
     * must handle three states.
     */
    public static Boolean getThreadLocalApiAudit() {
        return threadLocalApiAudit.get();
    }

    /**
     * Each thread sees only its own value. A thread reused from a pool keeps its earlier value
     * until someone resets it.
     */
    private static final ThreadLocal<Boolean> threadLocalApiAudit = new ThreadLocal<>();

    /**
     * Marks the current thread as having written an audit entry, then saves the entry.
     */
    @Override
    public void save(AuditEntry entity) {
        // The flag is set before the save runs, so it stays true even if super.save throws.
        setThreadLocalApiAudit(true);
        super.save(entity);
    }

    public AuditEntryDao() {
        super(AuditEntry.class);
    }

    /**
     * Counts distinct affected video file URNs rather than rows, so ten entries about the same
     * video count as one.
     */
    public int countVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType) {
        return countAuditEntries(startDate, endDate, eventType, AuditEntry_.affectedVideoFileUrn);
    }

    /**
     * Passing a null column makes countAuditEntries count every matching row.
     */
    public int countNonVideoAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType) {
        return countAuditEntries(startDate, endDate, eventType, null);
    }

    /**
     * Selects count(*) when column is null and count(distinct column) otherwise. Under SQL rules,
     * null values in that column are not counted. between includes both startDate and endDate.
     * eventType is matched exactly.
     */
    public int countAuditEntries(Date startDate, Date endDate, AuditEntry.EventType eventType, SingularAttribute<AuditEntry, ?> column) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            if (column == null) {
                criteriaQuery.select(builder.count(root));
            } else {
                criteriaQuery.select(builder.countDistinct(root.get(column)));
            }
            predicates.add(builder.between(root.get(AuditEntry_.timestamp), startDate, endDate),
                    builder.equal(root.get(AuditEntry_.eventType), eventType));
        }, Long.class);

        Number result = getSession(false).createQuery(query).getSingleResult();
        // A null result is reported as 0. intValue keeps only the low 32 bits, so counts above
        // Integer.MAX_VALUE would wrap.
        return result == null ? 0 : result.intValue();
    }

    /**
     * Builds native SQL that counts distinct affected devices, joining the collected conditions
     * with "where" for the first and "and" for the rest. Each date bound is added, and its
     * parameter bound, only when that date is non-null.
     */
    public int countDevicesWithReportAuditEntries(Date startDate, Date endDate, EventType[] ignoredEventTypes) {
        String sql = "SELECT count (distinct a.affected_device_id) as dev_count FROM audit_log a";

        List<String> conditions = new ArrayList<>();

        // Leaves out entries whose text starts with "Digest:".
        conditions.add("a.text not like 'Digest:%%'");
        conditions.add("a.affected_device_id is not null");

        if (startDate != null) {
            conditions.add("a.timestamp >= :startDate");
        }
        if (endDate != null) {
            conditions.add("a.timestamp <= :endDate");
        }
        // The column stores enum ordinals, so the exclusion list is written from ordinal() values.
        // Reordering the EventType constants would change which stored rows these numbers refer
        // to.
        if (ignoredEventTypes != null) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < ignoredEventTypes.length; i++) {
                if (i!=0)
                    sb.append(",");
                // For example, types with ordinals 3 and 7 produce "a.event_type not in (3,7)".
                sb.append(ignoredEventTypes[i].ordinal());
            }

            conditions.add("a.event_type not in (" + sb.toString() + ")");
        }

        // The list always holds the two fixed conditions, so the SQL always has a where clause.
        String where = "where";

        for (String condition: conditions) {
            sql += " " + where + " " + condition;
            where = "and";
        }

        SQLQuery<Integer> query = createSQLQuery(sql, Integer.class);

        // Parameters are bound under the same null checks that added their placeholders, so every
        // bound name appears in the SQL.
        if (startDate != null) {
            query.setParameter("startDate", startDate, StandardBasicTypes.TIMESTAMP);
        }
        if (endDate != null) {
            query.setParameter("endDate", endDate, StandardBasicTypes.TIMESTAMP);
        }

        return query.uniqueResult();
    }

    /**
     * Finds the audit entries of a single device for the device report, excluding the given event types,
     * ordered by time.
     */
    public void findDeviceReportEntries(Date startDate,
                                        Date endDate,
                                        Device device,
                                        AuditEntry.EventType[] ignoredEventTypes,
                                        QueryResultProcessor<AuditEntry> resultProcessor) {

        // Fetch-joins the acting user and the affected device so the processor can read them
        // without further lookups. ignoredEventTypes must not be null, because Arrays.asList
        // rejects a null array.
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            root.fetch(AuditEntry_.user, JoinType.LEFT);
            root.fetch(AuditEntry_.affectedDevice, JoinType.LEFT);
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate),
                    builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate),
                    builder.equal(root.get(AuditEntry_.affectedDevice), device),
                    root.get(AuditEntry_.eventType).in(Arrays.asList(ignoredEventTypes)).not());
            // Ordering by id after timestamp gives entries with equal timestamps a fixed order.
            query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)),
                    builder.asc(root.get(AuditEntry_.id)));
        });

        // Results go to resultProcessor through the base class rather than being returned as a
        // list.
        processResultsWithNoJoinsByCriteria(criteria, resultProcessor);
    }

    public List<AuditEntry> findDeviceAssignedEntries(Date startDate, Date endDate) {
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            // Only DEVICE_ASSIGN entries within the inclusive time range match.
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate),
                    builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate),
                    builder.equal(root.get(AuditEntry_.eventType), AuditEntry.EventType.DEVICE_ASSIGN));
            // Sorting by location first groups the assignments of each location together, in time
            // order within each group.
            query.orderBy(builder.asc(root.get(AuditEntry_.location)),
                    builder.asc(root.get(AuditEntry_.timestamp)));
        });

        return findByCriteriaWithFetchJoins(criteria);
    }

    /**
     * Finds the audit entry with the lowest id for an event type and Basestation - null if not found
     */
    public AuditEntry findByBasestationIdAndEventType(Basestation basestation, AuditEntry.EventType eventType) {
        // Sorting by ascending id with fetch(1) keeps only the first row. When several entries
        // match, the one with the lowest id is returned and the others are ignored.
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(builder.equal(root.get(AuditEntry_.basestation), basestation),
                    builder.equal(root.get(AuditEntry_.eventType), eventType));
            query.orderBy(builder.asc(root.get(AuditEntry_.id)));
            query.fetch(1);
            // Basestation and user are fetch-joined so the returned entry carries them already
            // loaded.
            root.fetch(AuditEntry_.basestation, JoinType.LEFT);
            root.fetch(AuditEntry_.user, JoinType.LEFT);
        });

        return findUniqueByCriteria(criteria);
    }

    /**
     * Sort orders for searches. The same value chooses both the ORDER BY in applyOrder and the
     * keyset continuation condition in applyPredicates, so the two must stay in step. The time
     * orders use the id as tie-breaker.
     */
    public enum AuditOrder {
        TIME_ASC, TIME_DESC, ID_ASC, ID_DESC
    }

    /**
     * Same as the four-argument find without the long timeout.
     */
    public PagedSearchResults<AuditEntry> find(AuditEntryFilter filter, AuditOrder order, PagedSearchSpec spec) {
        return find(filter, order, spec, false);
    }

    /**
     * Chooses the query shape from the filter's locale. A default-locale filter skips fetching
     * translations; any other locale fetch-joins translations, with the filtering done in an id
     * subquery. A null query means the user filter resolved to no audit user ids, so an empty page
     * is returned without touching the database.
     */
    public PagedSearchResults<AuditEntry> find(AuditEntryFilter filter,
                                               AuditOrder order,
                                               PagedSearchSpec spec,
                                               boolean extendTimeout) {
        long start = System.currentTimeMillis();

        Query<AuditEntry> criteria;
        if (filter.isDefaultLocale()) {
            criteria = createSearchCriteria(filter, order, spec, extendTimeout, false);
        } else {
            criteria = createSearchCriteria(filter, order, spec, extendTimeout, true);
        }

        if (criteria == null) {
            return new PagedSearchResults<>(spec, new ArrayList<>(), 0);
        }

        List<AuditEntry> results = findByQueryWithFetchJoins(criteria);

        // Logs the elapsed milliseconds together with the filter's string form.
        LOG.info("Method auditEntryDao.find(...) executed in %s ms. Criteria: %s ", System.currentTimeMillis() - start, filter);

        // The count given here is the number of rows on this page, not the total number of
        // matches.
        return new PagedSearchResults<>(spec, results, results.size());
    }

    /**
     * Same search as find, but each entry goes to queryResultProcessor. Whether translations are
     * fetched is the caller's choice, and no long timeout is set. When createSearchCriteria
     * returns null, the processor is never called.
     */
    public void process(AuditEntryFilter filter,
                        AuditOrder order,
                        PagedSearchSpec spec,
                        boolean fetchTranslations,
                        QueryResultProcessor<AuditEntry> queryResultProcessor) {
        Query<AuditEntry> criteria;
        criteria = createSearchCriteria(filter, order, spec, false, fetchTranslations);
        if (criteria != null)
            processResultsWithNoJoinsByCriteria(criteria, queryResultProcessor);
    }

    /**
     * Builds the search query in one of two shapes. With fetchTranslations, the outer query
     * fetch-joins translations while all filter conditions live in an id subquery. Without it, the
     * conditions and ordering go straight onto the main query.
     */
    private Query<AuditEntry> createSearchCriteria(AuditEntryFilter filter,
                                                   AuditOrder order,
                                                   PagedSearchSpec spec,
                                                   boolean extendTimeout,
                                                   boolean fetchTranslations) {
        // Callers read a null return as "no results" and run no query.
        if (!CollectionUtil.isEmpty(filter.users) && CollectionUtil.isEmpty(filter.getAuditUserIds())) {
            // abort as an empty list of valid AuditUserId's was passed in
            return null;
        }

        JpaCriteriaQuery<AuditEntry> criteria;
        if (fetchTranslations) {
            // The page spec also reaches the subquery, which is then limited to the ids up to the
            // page end. It must be ordered the same way as the outer query so the limit keeps the
            // right ids.
            criteria = buildCriteriaQueryWithJoins(spec,
                    /* queryFunction */    (builder, query, root) -> applyOrder(builder, new OrderableQuery.CriteriaQueryWrapper<>(query), root, order),
                    /* subQueryFunction */ (builder, query, root, predicates) -> {
                        // The location subquery is created from the id subquery, so any location
                        // condition nests inside it.
                        applyPredicates(filter, predicates, builder, root, query.subquery(AuditLocation.class), spec, order);
                        // The subquery is ordered only when paging, because only then does its row
                        // limit depend on order.
                        if (spec != null) {
                            applyOrder(builder, new OrderableQuery.SubQueryWrapper<>(query), root, order);
                        }
                    }, filter);

        } else {
            // Without translations there is no id subquery: filter conditions and ordering apply
            // directly to the outer query.
            criteria = buildCriteriaQueryWithJoins((builder, query, root, predicates) -> {
                applyPredicates(filter, predicates, builder, root, query.subquery(AuditLocation.class), spec, order);
                applyOrder(builder, new OrderableQuery.CriteriaQueryWrapper<>(query), root, order);
            });
        }

        // Removes repeated root entries caused by joins, such as one row per translation or the
        // left joins added for signature matching.
        criteria.distinct(true);

        Query<AuditEntry> searchQuery = getSession(false).createQuery(criteria);
        // Asks the JDBC driver to fetch 1000 rows per round trip.
        searchQuery.setFetchSize(1000);

        if (spec != null) {
            // Skips startIndex rows and returns at most pageSize. With startIndex 40 and pageSize
            // 20, rows 40 to 59 in zero-based order are returned.
            searchQuery.setMaxResults(spec.getPageSize());
            searchQuery.setFirstResult(spec.getStartIndex());
        }

        if (extendTimeout) {
            searchQuery.setTimeout(LONG_QUERY_TIMEOUT_SECONDS);
        }
        return searchQuery;
    }

    /**
     * Adds one condition for each filter field that is set; fields left null or false add nothing.
     * When spec names a start entity, adds a keyset condition so results continue after that entry
     * in the given order.
     */
    private void applyPredicates(AuditEntryFilter filter,
                                 Predicates predicates,
                                 HibernateCriteriaBuilder builder,
                                 JpaRoot<AuditEntry> root,
                                 JpaSubQuery<AuditLocation> query,
                                 PagedSearchSpec spec,
                                 AuditOrder order) {
        // Both the Date pair startDate/endDate and the Instant pair start/end may be set. All four
        // bounds then apply, so the narrower range wins.
        if (filter.startDate != null)
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), filter.startDate));

        if (filter.endDate != null)
            predicates.add(builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), filter.endDate));

        if (filter.start != null)
            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), Date.from(filter.start)));

        if (filter.end != null)
            predicates.add(builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), Date.from(filter.end)));

        if (filter.basestation != null)
            predicates.add((builder.equal(root.get(AuditEntry_.basestation), filter.basestation)));

        // A non-empty device list takes precedence, and deviceEventsOnly is then ignored. Matching
        // a listed device already implies a non-null device.
        if (!CollectionUtil.isEmpty(filter.devices)) {
            predicates.add(root.get(AuditEntry_.affectedDevice).in(filter.devices));
        } else if (filter.deviceEventsOnly) {
            predicates.add(root.get(AuditEntry_.affectedDevice).isNotNull());
        }

        // includeEventTypes wins: when it is set, excludeEventTypes is not applied at all.
        if (filter.includeEventTypes != null) {
            predicates.add(root.get(AuditEntry_.eventType).in(Arrays.asList(filter.includeEventTypes)));
        } else if (filter.excludeEventTypes != null) {
            predicates.add(root.get(AuditEntry_.eventType).in(Arrays.asList(filter.excludeEventTypes)).not());
        }

        if (filter.videoFileUrn != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedVideoFileUrn), filter.videoFileUrn));
        }

        if (filter.importExportJobSignature != null) {
            predicates.add(
                    builder.equal(root.get(AuditEntry_.affectedImportExportJobSignature), filter.importExportJobSignature));
        }

        // An incident is identified by its basestation and signature together, so both must match.
        if (filter.incidentReference != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.affectedIncidentBasestation), filter.incidentReference.basestation));
            predicates.add(builder.equal(root.get(AuditEntry_.affectedIncidentSignature), filter.incidentReference.signature));
        }

        // An entry matches when any listed user is its actor, affected user or previous affected
        // user. createSearchCriteria has already returned null if the id list is empty.
        if (!CollectionUtil.isEmpty(filter.users)) {
            predicates.add(builder.or(
                    root.get(AuditEntry_.user).get(AuditUser_.id).in(filter.getAuditUserIds()),
                    root.get(AuditEntry_.affectedUser).get(AuditUser_.id).in(filter.getAuditUserIds()),
                    root.get(AuditEntry_.oldAffectedUser).get(AuditUser_.id).in(filter.getAuditUserIds())));
        }

        // A given digest must match both type and bytes. hasDigest alone only requires that both
        // columns are present.
        if (filter.digest != null) {
            predicates.add(builder.equal(root.get(AuditEntry_.digestType), filter.digest.type));
            predicates.add(builder.equal(root.get(AuditEntry_.digestBytes), filter.digest.digest));
        } else if (filter.hasDigest) {
            predicates.add(root.get(AuditEntry_.digestType).isNotNull());
            predicates.add(root.get(AuditEntry_.digestBytes).isNotNull());
        }

        if (filter.signature != null) {
            // Wildcards in the signature are escaped so they match literally, then "%" is appended
            // for a prefix match. For example, "AB" becomes "AB%" and, through ilike, matches
            // "ab123" regardless of case.
            String sigLikeText = StringUtil.escapePostgresqlWildcards(filter.signature) + "%";
            // Explicit left joins are used because path navigation such as
            // root.get(user).get(userName) would make an inner join. That would drop entries
            // without a user, even ones whose other signature columns match.
            JpaJoin<AuditEntry, AuditUser> user = root.join(AuditEntry_.user, JoinType.LEFT);
            JpaJoin<AuditEntry, AuditUser> affectedUser = root.join(AuditEntry_.affectedUser, JoinType.LEFT);
            JpaJoin<AuditEntry, AuditUser> oldAffectedUser = root.join(AuditEntry_.oldAffectedUser, JoinType.LEFT);

            predicates.add(builder.or(
                    builder.ilike(user.get(AuditUser_.userName), sigLikeText),
                    builder.ilike(affectedUser.get(AuditUser_.userName), sigLikeText),
                    builder.ilike(oldAffectedUser.get(AuditUser_.userName), sigLikeText),
                    builder.ilike(root.get(AuditEntry_.affectedVideoFileUrn), sigLikeText),
                    builder.ilike(root.get(AuditEntry_.affectedImportExportJobSignature), sigLikeText),
                    builder.ilike(root.get(AuditEntry_.affectedIncidentSignature), sigLikeText),
                    builder.ilike(root.get(AuditEntry_.affectedReportJobSignature), sigLikeText)));
        }

        // likeText, clientLikeText and serverLikeText are used as given, so callers supply their
        // own wildcards.
        if (filter.likeText != null) {
            predicates.add(buildLikeTextPredicate(builder, root, filter));
        }

        if (filter.clientLikeText != null) {
            predicates.add(builder.ilike(root.get(AuditEntry_.client), filter.clientLikeText));
        }

        if (filter.serverLikeText != null) {
            // A left join keeps entries without a basestation in the query, although they cannot
            // match the pattern.
            JpaJoin<AuditEntry, Basestation> basestation = root.join(AuditEntry_.basestation, JoinType.LEFT);
            predicates.add(builder.ilike(basestation.get(Basestation_.displayName), filter.serverLikeText));
        }

        // The subquery collects locations whose identifier, display name or basestation display
        // name matches, and the entry's location must be one of them. These use case-sensitive
        // like, unlike the ilike matching elsewhere.
        if (StringUtil.isNotEmpty(filter.location)) {
            JpaSubQuery<AuditLocation> subquery = query;
            JpaRoot<AuditLocation> location = subquery.from(AuditLocation.class);
            JpaJoin<AuditLocation, Basestation> locationBasestation = location.join(AuditLocation_.basestation, JoinType.LEFT);

            subquery.select(location).where(
                    builder.or(
                            builder.like(location.get(AuditLocation_.identifier), filter.location),
                            builder.like(location.get(AuditLocation_.displayName), filter.location),
                            builder.like(locationBasestation.get(Basestation_.displayName), filter.location)
                    ));

            predicates.add(builder.in(root.get(AuditEntry_.location)).value(subquery));
        }

        // The lower version bound is exclusive and the upper one inclusive. Consecutive windows
        // such as (10, 20] and (20, 30] therefore neither overlap nor skip a version.
        if (filter.startVersionNumber != null)
            predicates.add(builder.gt(root.get(AuditEntry_.version), filter.startVersionNumber));

        if (filter.nextVersionNumber != null)
            predicates.add(builder.le(root.get(AuditEntry_.version), filter.nextVersionNumber));

        if (spec != null && spec.getStartEntityId() != null) {
            // continue after the start entry in the requested order; for time orders the id breaks ties
            AuditEntry startFromEntry = get(spec.getStartEntityId());

            // If the start entry no longer exists, no continuation condition is added and results
            // begin from the start of the ordering.
            if (startFromEntry != null) {
                switch (order) {
                    case TIME_ASC:
                        // For a start entry at time T with id 50, this keeps rows after T, plus
                        // rows at exactly T with id above 50. A row at T with id 49 is excluded
                        // and one with id 51 is kept, matching the TIME_ASC sort.
                        predicates.add(builder.or(
                                builder.greaterThan(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp()),
                                builder.and(
                                        builder.equal(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp()),
                                        builder.gt(root.get(AuditEntry_.id), startFromEntry.getId()))));
                        break;
                    case TIME_DESC:
                        predicates.add(builder.or(
                                builder.lessThan(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp()),
                                builder.and(
                                        builder.equal(root.get(AuditEntry_.timestamp), startFromEntry.getTimestamp()),
                                        builder.lt(root.get(AuditEntry_.id), startFromEntry.getId()))));
                        break;
                    case ID_ASC:
                        // For id orders the id alone is the key, so with start id 50, ID_ASC
                        // continues from 51 upward.
                        predicates.add(builder.gt(root.get(AuditEntry_.id), startFromEntry.getId()));
                        break;
                    case ID_DESC:
                        predicates.add(builder.lt(root.get(AuditEntry_.id), startFromEntry.getId()));
                        break;
                }
            }
        }
    }

    /**
     * OrderableQuery lets the same sort keys go onto either the outer criteria query or the id
     * subquery. The keys must match the continuation conditions in applyPredicates, or paging by
     * start entity would skip or repeat rows.
     */
    private static void applyOrder(HibernateCriteriaBuilder builder, OrderableQuery query, JpaRoot<AuditEntry> root, AuditOrder order) {
        switch (order) {
            case TIME_ASC:
                query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)),
                        builder.asc(root.get(AuditEntry_.id)));
                break;
            case TIME_DESC:
                query.orderBy(builder.desc(root.get(AuditEntry_.timestamp)),
                        builder.desc(root.get(AuditEntry_.id)));
                break;
            case ID_ASC:
                query.orderBy(builder.asc(root.get(AuditEntry_.id)));
                break;
            case ID_DESC:
                query.orderBy(builder.desc(root.get(AuditEntry_.id)));
                break;
        }
    }

    /**
     * Returns a case-insensitive match on the entry text for a null or "en" locale. For other
     * locales it also matches translated text.
     */
    private Predicate buildLikeTextPredicate(HibernateCriteriaBuilder builder, JpaRoot<AuditEntry> root, AuditEntryFilter filter) {

        //for non en languages need to check translations and untranslated entries.
        if (filter.localeCode != null && !filter.localeCode.equals("en")) {

            // A left join keeps entries that have no translation, so they can still match on their
            // own text. The extra row per translation is collapsed by the distinct set in
            // createSearchCriteria.
            JpaListJoin<AuditEntry, AuditLogTranslation> auditTranslations = root.join(AuditEntry_.auditLogTranslations, JoinType.LEFT);

            return builder.or(
                    builder.ilike(root.get(AuditEntry_.text), filter.likeText),
                    builder.ilike(auditTranslations.get(AuditLogTranslation_.text), filter.likeText));
        } else {  //check AuditEntry text for 'en' language
            return builder.ilike(root.get(AuditEntry_.text), filter.likeText);
        }
    }

    /** As the find below, from the first row: at most maxRows entries. */
    public List<AuditEntry> find(Date startDate, Date endDate, Basestation basestation, List<Device> devices, boolean deviceEventsOnly,
                                 EventType[] includeEventTypes, EventType[] excludeEventTypes, String videoFileUrn,
                                 String exportJobSignature, IncidentReference incidentReference, List<AuditFilterUser> users,
                                 Digest digest, String signature, String likeText, Integer maxRows, boolean ascending) {
        // Passes null as startRow, which the full overload turns into row 0 when maxRows is given.
        return find(startDate, endDate, basestation, devices, deviceEventsOnly, includeEventTypes, excludeEventTypes, videoFileUrn,
                exportJobSignature, incidentReference, users, digest, signature, likeText, null, maxRows, ascending);
    }

    /**
     * Builds an AuditEntryFilter from individual arguments and runs the paged search, using
     * TIME_ASC when ascending and TIME_DESC otherwise. With maxRows null, no page spec is made and
     * every match is returned.
     */
    public List<AuditEntry> find(Date startDate,
                                 Date endDate,
                                 Basestation basestation,
                                 List<Device> devices,
                                 boolean deviceEventsOnly,
                                 EventType[] includeEventTypes,
                                 EventType[] excludeEventTypes,
                                 String videoFileUrn,
                                 String exportJobSignature,
                                 IncidentReference incidentReference,
                                 List<AuditFilterUser> users,
                                 Digest digest,
                                 String signature,
                                 String likeText,
                                 Integer startRow,
                                 Integer maxRows,
                                 boolean ascending) {

        AuditEntryFilter filter = new AuditEntryFilter(null, startDate, endDate, null, null, basestation,
                devices, includeEventTypes, videoFileUrn, exportJobSignature, incidentReference,
                users, digest, false, signature, likeText, null, null, null, null, null, null);
        // deviceEventsOnly and excludeEventTypes are set on the filter after construction.
        filter.deviceEventsOnly = deviceEventsOnly;
        filter.excludeEventTypes = excludeEventTypes;

        PagedSearchSpec pageSpec = null;
        if (maxRows != null) {
            // startRow defaults to 0 only when maxRows is given; without maxRows, startRow is
            // ignored.
            if (startRow == null) {
                startRow = 0;
            }
            pageSpec = new PagedSearchSpec(startRow, maxRows);
        }

        PagedSearchResults<AuditEntry> pagedSearchResults = find(filter, ascending ? AuditEntryDao.AuditOrder.TIME_ASC : AuditEntryDao.AuditOrder.TIME_DESC, pageSpec);
        return pagedSearchResults.getResults();
    }

    public void processAll(long startVersionNumber, QueryResultProcessor<AuditEntry> processor) {
        // The version comparison is strict, so passing the last version already handled resumes
        // with the next entry. No ordering is set.
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) ->
                predicates.add(builder.greaterThan(root.get(AuditEntry_.version), startVersionNumber)));

        processResultsWithNoJoinsByCriteria(criteria, processor);
    }

    /**
     * Builds the translation-fetching search. The outer query fetch-joins the related entities and
     * the translations, and is restricted either to the filter's single id or to the ids chosen by
     * the subquery, which carries every filter condition.
     */
    private JpaCriteriaQuery<AuditEntry> buildCriteriaQueryWithJoins(PagedSearchSpec spec,
                                                                     CriteriaQueryFunction<AuditEntry> queryFunction,
                                                                     SubQueryFunctionWithPredicates<AuditEntry, Long> subQueryFunction,
                                                                     AuditEntryFilter filter) {
        return buildCriteriaQuery((builder, query, root, predicates) -> {
            addAuditLogsFetchTables(root);
            root.fetch(AuditEntry_.auditLogTranslations, JoinType.LEFT); //Fetch translations of the audit entries

            // When the filter has an id, subQueryFunction is never called, so the other filter
            // fields and the subquery page limit do not apply.
            if (shouldAddWhereConditionIfAuditEntryIdIsPresent(filter)) {
                // restrict the query to the single entry with the filter's id
                predicates.add(builder.equal(root.get(AuditEntry_.id), filter.id));
            } else {
                JpaSubQuery<Long> subquery = query.subquery(Long.class);
                JpaRoot<AuditEntry> subqueryFrom = subquery.from(AuditEntry.class);
                Predicates subqueryPredicates = new Predicates();
                subQueryFunction.apply(builder, subquery, subqueryFrom, subqueryPredicates);
                // The subquery conditions are combined with AND through where, and only ids are
                // selected.
                subquery.select(subqueryFrom.get(AuditEntry_.id)).where(subqueryPredicates.toArray());
                if (spec != null) {
                    // The subquery is limited to the ids up to the end of the requested page. The
                    // outer query's first-result and max-results still apply on top of that.
                    subquery.fetch(spec.getStartIndex() + spec.getPageSize());
                }
                // For example, with startIndex 40 and pageSize 20, the subquery keeps 60 ids; the
                // outer query then skips 40 and returns the next 20.
                predicates.add(root.get(AuditEntry_.id).in(subquery));
            }

            // The outer ordering is applied last, after the id restriction.
            queryFunction.apply(builder, query, root);
        });
    }

    /**
     * Determine if checking by the audit entry id is needed.
     */
    private boolean shouldAddWhereConditionIfAuditEntryIdIsPresent(AuditEntryFilter filter) {
        return filter.id != null;
    }

    private JpaCriteriaQuery<AuditEntry> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<AuditEntry> queryFunction) {
        // Adds the standard fetch joins before the caller's function adds conditions and ordering
        // to the same query.
        return buildCriteriaQuery((builder, query, root, predicates) -> {
            addAuditLogsFetchTables(root);
            queryFunction.apply(builder, query, root, predicates);
        });
    }

    /**
     * Left fetch joins load the device, basestation, users and location in the same query. Entries
     * whose references are null are still returned.
     */
    private static void addAuditLogsFetchTables(JpaRoot<AuditEntry> root) {
        root.fetch(AuditEntry_.affectedDevice, JoinType.LEFT);
        root.fetch(AuditEntry_.basestation, JoinType.LEFT);
        root.fetch(AuditEntry_.user, JoinType.LEFT);
        root.fetch(AuditEntry_.affectedUser, JoinType.LEFT);
        root.fetch(AuditEntry_.oldAffectedUser, JoinType.LEFT);
        root.fetch(AuditEntry_.location, JoinType.LEFT);
    }

    /**
     * Saves the AuditEntries found in `auditEntries`, skipping any that match an entry already in the audit log.
     *
     * This does its own chunking of the batch internally, so the caller does not need to split the batch.
     *
     * @param auditEntries List of audit entries to save.
     * @param fromDevice If entries come from a device.
     * @return number of rows inserted.
     */
    public int saveMultiIgnoringDuplicates(List<AuditEntry> auditEntries, boolean fromDevice) {
        // Null or empty input returns 0 without running any SQL.
        if (auditEntries == null || auditEntries.isEmpty())
            return 0;

        // Split batches bigger than the maximum audit entries we save in one statement.
        if (auditEntries.size() > MAX_AUDIT_ENTRIES_PER_SAVED_BATCH) {
            int total = 0;
            // Each slice has at most MAX_AUDIT_ENTRIES_PER_SAVED_BATCH entries, so the recursive
            // call takes the single-statement path. For 250 entries, the slices are [0,110),
            // [110,220) and [220,250), and their insert counts are added together.
            for (int start = 0; start < auditEntries.size(); start = start + MAX_AUDIT_ENTRIES_PER_SAVED_BATCH) {
                int end = Math.min(auditEntries.size(), start + MAX_AUDIT_ENTRIES_PER_SAVED_BATCH);
                total += saveMultiIgnoringDuplicates(auditEntries.subList(start, end), fromDevice);
            }
            return total;
        }

        // The persister is taken from the first entry and used to lay out every row, so all
        // entries must share that mapping.
        AbstractEntityPersister ep = getEntityPersister(auditEntries.get(0));

        SessionImplementor session = (SessionImplementor) getSession(true);

        BaseDAO.QueryParamList paramList = new BaseDAO.QueryParamList();

        // The values clause and its bound parameters are built together into paramList, so the
        // statement must run with this same list.
        String valueSql = makeValueSql(ep, session, auditEntries, paramList);

        // The same column list names both the insert target and the columns of alias v, so values
        // line up with columns by position.
        String columnNames = makeColumnNameList(ep);

        // Inserts each value row only if no existing row has the same timestamp, event type, user,
        // text and affected device.
        StringBuilder sb = new StringBuilder();
        sb.append("insert into audit_log (").append(columnNames).append(") ");
        sb.append("select v.* FROM ").append(valueSql).append(" as v (").append(columnNames).append(") ");
        sb.append(" where not exists (");
        sb.append("  select * from audit_log al ");
        sb.append("  where al.timestamp = v.timestamp ");
        sb.append("  and al.event_type = v.event_type ");
        sb.append("  and al.user_id = v.user_id ");
        sb.append("  and al.text = v.text ");
        sb.append("  and ").append(D.notDistinct("al.affected_device_id", "v.affected_device_id"));
        // entries not from a device must also match client and basestation
        if (!fromDevice) {
            sb.append("  and al.client = v.client ");
            sb.append("  and al.basestation_id = v.basestation_id ");
        }
        sb.append(")");

        SQLQuery<?> query = createSQLQuery(sb.toString(), paramList);

        // Flushes pending session changes so that this native statement, which runs outside the
        // session's entity tracking, sees them in the database.
        getSession(true).flush();

        // Returns only the rows actually inserted. For example, if 3 of 10 entries already exist,
        // the result is 7.
        return query.executeUpdate();
    }

    /**
     * Gets the device with the next higher affected device id.
     *
     * @param previousDeviceId, this is the previous last retrieved AffectedDeviceId
     * @return the next device by affectedDeviceId, or null if there are no more devices.
     */
    public Device getNextAffectedDeviceByIdOrder(Long previousDeviceId) {

        // Each call returns the device with the smallest affected id above previousDeviceId, or
        // the smallest overall when it is null. Callers step through all affected devices by
        // passing back each returned id until null comes back.
        String sql = "select affected_device_id from audit_log " +
                " where affected_device_id is not null ";

        if (previousDeviceId != null)
            sql += " and affected_device_id > " + previousDeviceId;

        sql += " order by affected_device_id";

        SQLQuery<Long> query = createSQLQuery(sql, Long.class);
        query.setMaxResults(1);

        Long affectedDeviceId = query.uniqueResult();

        // The device is loaded by id through the session; null is returned when no id remains.
        return affectedDeviceId == null ? null : getSession(false).get(Device.class, affectedDeviceId);
    }

    /**
     * Streams device events since the report start, in timestamp and id order, to
     * report.nextReportRow, and stops as soon as that returns true. The inner join on device drops
     * entries whose device row is gone, while the left join on user keeps entries without an
     * affected user. RECORDER_EVENT rows count only with the text "At base".
     */
    public void iterateAssignmentReportRows(AssignmentReport report) {

        String sql =
                "select usr.user_name, log.basestation_id, short_id, timestamp, " +
                        "log.affected_device_id, log.id, log.audit_location_id, event_type, text " +
                        "from audit_log log " +
                        "left outer join audit_user usr on affected_user_id=usr.id " +
                        "inner join device dev on affected_device_id=dev.id " +
                        "where timestamp >= :startTime  and (event_type IN (" +
                        EventType.RECORDER_IN_FIELD.ordinal() + ", " +
                        EventType.DEVICE_INFO.ordinal() + ", " +
                        EventType.DEVICE_RETURNED.ordinal() + ", " +
                        EventType.DEVICE_ASSIGN.ordinal() + ", " +
                        EventType.DEVICE_CONNECT.ordinal() + ", " +
                        EventType.DEVICE_DISCONNECT.ordinal() + ", " +
                        EventType.DEVICE_DOCK.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_ALLOCATED.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_MANUAL.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_MASS.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_PERMANENT.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_POOL.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_UNASSIGNED.ordinal() + ", " +
                        EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED.ordinal() +
                        " ) or (event_type = " +
                        EventType.RECORDER_EVENT.ordinal() +
                        " and text = 'At base'))" +
                        "order by timestamp, id ;";

        SQLQuery<AssignmentReport.DeviceEvent> query = createSQLQuery(sql, AssignmentReport.DeviceEvent.class);
        // Only a start time is bound; there is no upper time bound.
        query.setParameter("startTime", report.reportStartDate, StandardBasicTypes.TIMESTAMP);

        // A forward-only scroll reads rows without holding the whole result. try-with-resources
        // closes the cursor even when the report stops early.
        try (ScrollableResults<AssignmentReport.DeviceEvent> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next() && !report.nextReportRow(results.get())) {
            }
        }
    }

    /**
     * For each device, takes its newest relevant event since startTime, ordered newest first, and
     * keeps it only if it is a DEVICE_ASSIGN at or before endTime. For example, a device assigned
     * and later returned has RETURNED as its newest event, so it is not reported as in the field.
     * The inner join on audit_user drops assignments without an affected user.
     */
    public void getAssignmentReportDeviceInFieldEvents(AssignmentReport report) {
        String sql =
                "select usr.user_name, in_progress.basestation_id, dev.short_id, in_progress.timestamp as starttime, " +
                        " in_progress.affected_device_id, in_progress.id, in_progress.audit_location_id as start_location, " +
                        " event_type, text " + "from device dev " +
                        "inner join audit_log in_progress on in_progress.id = " +
                        "(select id from ( " + "select * from audit_log where timestamp >= :startTime  and dev.id = affected_device_id" +
                        " AND (event_type= " + EventType.DEVICE_ASSIGN.ordinal() +
                        " OR event_type=" + EventType.DEVICE_RETURNED.ordinal() +
                        " OR event_type=" + EventType.DEVICE_DELETE.ordinal() +
                        " OR event_type=" + EventType.DEVICE_FORCE_UNASSIGN.ordinal() +
                        " OR event_type=" + EventType.RECORDER_IN_FIELD.ordinal() +
                        " OR event_type=" + EventType.DEVICE_INFO.ordinal() +
                        " OR ( event_type=" + EventType.RECORDER_EVENT.ordinal() + " and text like 'At base' ))" +
                        "order by timestamp desc " + D.limit("1") + ") sub " +
                        "where event_type=" + EventType.DEVICE_ASSIGN.ordinal() + " and timestamp <= :endTime )" +
                        "inner join audit_user usr  on usr.id=in_progress.affected_user_id ";

        SQLQuery<AssignmentReport.DeviceEvent> query = createSQLQuery(sql, AssignmentReport.DeviceEvent.class);
        query.setParameter("startTime", report.reportStartDate, StandardBasicTypes.TIMESTAMP);
        query.setParameter("endTime", report.reportEndDate, StandardBasicTypes.TIMESTAMP);

        // Every row is passed on; unlike iterateAssignmentReportRows, the report cannot stop this
        // loop early.
        try (ScrollableResults<AssignmentReport.DeviceEvent> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                report.addDeviceInFieldEvent(results.get());
            }
        }
    }

    /**
     * Retrieve the start event for the specified device at or before the specified time
     * @param deviceId  the device id for which to retrieve start event
     * @param timestamp retrieve start event at or before this time for this specified device
     * @return a DeviceEvent if found or null otherwise
     */
    public AssignmentReport.DeviceEvent getStartEventForDevice(Long deviceId, Date timestamp) {

        // Only basestation, timestamp, location and event type are read. The null-cast columns
        // keep the nine-column layout and order that DeviceEvent rows have in the other report
        // queries.
        String sql = "" +
                "select cast(null as " + D.string() + ") as user_name, log.basestation_id, cast(null as " + D.string() + ") as short_id, timestamp, " +
                "cast(null as "+ D.bigInt() +") as b, cast(null as "+ D.bigInt() +") as c, log.audit_location_id, event_type, cast(null as " + D.string() + ") as d " +
                "from audit_log log " +
                "where timestamp <= :eventTime and event_type IN (" +
                EventType.DEVICE_ASSIGN.ordinal() + ", " +
                EventType.DEVICE_INFO.ordinal() + ", " +
                EventType.DEVICE_CONNECT.ordinal() + ", " +
                EventType.DEVICE_DOCK.ordinal() +
                ") " +
                " and affected_device_id=:deviceId order by timestamp desc, id desc ";

        SQLQuery<AssignmentReport.DeviceEvent> query = createSQLQuery(sql, AssignmentReport.DeviceEvent.class);
        query.setParameter("eventTime", timestamp, StandardBasicTypes.TIMESTAMP);
        query.setParameter("deviceId", deviceId, StandardBasicTypes.LONG);
        // Sorted newest by timestamp and then by id, so the single row kept is the latest event;
        // uniqueResult returns null when there is none.
        query.setMaxResults(1);

        return query.uniqueResult();

    }

    /**
     * Blanks the client name for ids in the inclusive range. Rows already empty are skipped, so
     * the count covers only changed rows. Rows with a null client also fail the <> test and stay
     * unchanged.
     */
    public int purgeClientNamesForEntriesInIdRange(long minid, long maxid) {
        return createSQLQuery("" +
                "update audit_log " +
                "set client = '' " +
                "where id >= :idmin and id <= :idmax " +
                "and client <> ''")
                .setParameter("idmin", minid, StandardBasicTypes.LONG)
                .setParameter("idmax", maxid, StandardBasicTypes.LONG).executeUpdate();
    }

    /**
     * Processes entries in the id range whose location belongs to the local basestation
     * while the entry itself refers to another basestation.
     */
    public int processEntriesWithWrongBasestationLocation(long minid, long maxid, QueryResultProcessor<AuditEntry> processor) {
        // Id bounds are inclusive. The join on location is an inner join, so entries without a
        // location are excluded.
        JpaCriteriaQuery<AuditEntry> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            predicates.add(builder.between(root.get(AuditEntry_.id), minid, maxid));

            JpaJoin<AuditEntry, AuditLocation> location = root.join(AuditEntry_.location);
            predicates.add(root.get(AuditEntry_.location).isNotNull());
            predicates.add(builder.equal(location.get(AuditLocation_.basestation), Basestation.LOCAL));
            predicates.add(builder.notEqual(root.get(AuditEntry_.basestation), Basestation.LOCAL));
        });

        return processResultsWithNoJoinsByCriteria(criteria, processor);
    }

    /*
     * Do a scroll query otherwise could run out of memory.
     */
    public void processEntriesWithLimitedCapacities(LocalDate startDate,
                                                             LocalDate endDate,
                                                             int maxSecondsForValidTrip,
                                                             QueryResultProcessor<AuditEntry> processor) {
        // Selects battery shutdown events in the date range that have a charge log row with
        // trip_time >= 0 for the same device. That row must be stamped between
        // maxSecondsForValidTrip seconds before the event and the event itself. Results are sorted
        // by device and then time.
        String sql = "select audit_log.* from audit_log " +
                " where text = 'Shut down: battery'" +
                " and event_type = " + EventType.RECORDER_EVENT.ordinal() +
                " and timestamp >= :startTime " +
                " and timestamp < :endTime " +
                " and exists " +
                "   ( select 1 " +
                "   from charge_log " +
                "   where device_id = affected_device_id " +
                "   and log_timestamp between " +
                "    " + D.addSeconds("timestamp", -maxSecondsForValidTrip) + " " +
                "   and timestamp " +
                "   and trip_time >= 0 " +
                " ) " +
                " order by affected_device_id, timestamp";

        SQLQuery<AuditEntry> query = createSQLQuery(sql, AuditEntry.class);
        query.setParameter("startTime", DateUtil.fromServerLocalDate(startDate), StandardBasicTypes.TIMESTAMP);
        // The end bound is the start of the day after endDate and is exclusive, so the whole end
        // date is included. When startDate equals endDate, exactly one day is covered.
        query.setParameter("endTime", DateUtil.fromServerLocalDate(endDate.plusDays(1)), StandardBasicTypes.TIMESTAMP);

        int entityCount = 0;
        try (ScrollableResults<AuditEntry> results = query.scroll(ScrollMode.FORWARD_ONLY)) {
            while (results.next()) {
                AuditEntry entity = results.get();
                processor.process(entity);

                entityCount++;
                // Every 100 entities the session is flushed and cleared. Entities handed to the
                // processor earlier become detached, so later changes to them are not saved
                // automatically.
                if (entityCount % 100 == 0) {
                    // flush hibernate session and clear the first level cache, this will free up some memory
                    getSession(false).flush();
                    getSession(false).clear();
                }
            }
        }
    }

    public int cleanupExpiredEntries(long keepForSecs) {
        // The cutoff is now minus keepForSecs, using the default time zone and locale. For
        // example, 86400 deletes entries older than one day.
        return cleanupExpiredEntries(DateUtil.nSecondsBefore(DateUtil.getNow(), keepForSecs, TimeZone.getDefault(), Locale.getDefault()));
    }

    public int cleanupExpiredEntries(Date expiredTime) {
        // The comparison is strict, so entries stamped exactly at the cutoff are kept. Returns the
        // number of rows deleted.
        String sql = "delete from audit_log where timestamp < :expiredTime";

        SQLQuery<?> query = createSQLQuery(sql);
        query.setParameter("expiredTime", expiredTime, StandardBasicTypes.TIMESTAMP);

        return query.executeUpdate();
    }

    /**
     * Row fetch size for streaming field trip events through the stateless session.
     */
    private final static int FIELD_TRIP_SCROLL_FETCH_SIZE = 1000;

    /**
     * Undock, dock, delete, force-unassign and reset events; both field trip queries filter on
     * this same set.
     */
    private final EventType[] fieldTripEvents = new EventType[] {EventType.DEVICE_UNDOCK_POOL, EventType.DEVICE_UNDOCK_MASS,
            EventType.DEVICE_UNDOCK_ALLOCATED, EventType.DEVICE_UNDOCK_MANUAL, EventType.DEVICE_UNDOCK_PERMANENT,
            EventType.DEVICE_DOCK, EventType.DEVICE_DELETE, EventType.DEVICE_FORCE_UNASSIGN, EventType.DEVICE_RESET,
            EventType.DEVICE_UNDOCK_UNASSIGNED, EventType.DEVICE_UNDOCK_UNASSIGNED_ALLOCATED
    };

    public void getDeviceFieldTripEntries(Date startDate, Date endDate, QueryResultProcessor<AuditFieldTripEvent> processor) {
        // Returns projected rows, not entities, ordered by timestamp only. Events sharing a
        // timestamp therefore come back in no fixed order.
        JpaCriteriaQuery<AuditFieldTripEvent> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            selectFieldTripProjection(builder, query, root);

            predicates.add(builder.greaterThanOrEqualTo(root.get(AuditEntry_.timestamp), startDate),
                    builder.lessThanOrEqualTo(root.get(AuditEntry_.timestamp), endDate),
                    root.get(AuditEntry_.eventType).in(Arrays.asList(fieldTripEvents)));
            query.orderBy(builder.asc(root.get(AuditEntry_.timestamp)));
        }, AuditFieldTripEvent.class);

        processResultsByCriteria(criteria, processor);
    }

    public Map<Long, AuditFieldTripEvent> getDeviceLatestFieldTripEvents(Collection<Long> deviceIds, Date beforeDate) {
        Map<Long, AuditFieldTripEvent> startByDevice = new HashMap<>();

        // An empty collection returns an empty map without querying, which also avoids an empty IN
        // list.
        if (deviceIds.isEmpty())
            return startByDevice;

        JpaCriteriaQuery<AuditFieldTripEvent> criteria = buildCriteriaQuery((builder, query, root, predicates) -> {
            JpaJoin<AuditEntry, Device> device = selectFieldTripProjection(builder, query, root);

            // A correlated subquery finds, for the same device, the greatest timestamp among field
            // trip events before beforeDate. The outer row must have exactly that timestamp.
            JpaSubQuery<Date> latestPerDevice = query.subquery(Date.class);
            JpaRoot<AuditEntry> subRoot = latestPerDevice.from(AuditEntry.class);
            latestPerDevice.select(builder.greatest(subRoot.get(AuditEntry_.timestamp))).where(
                    builder.lessThan(subRoot.get(AuditEntry_.timestamp), beforeDate),
                    subRoot.get(AuditEntry_.eventType).in(Arrays.asList(fieldTripEvents)),
                    builder.equal(subRoot.get(AuditEntry_.affectedDevice), root.get(AuditEntry_.affectedDevice))
            );

            predicates.add(builder.lessThan(root.get(AuditEntry_.timestamp), beforeDate),
                    root.get(AuditEntry_.eventType).in(Arrays.asList(fieldTripEvents)),
                    device.get(Device_.id).in(deviceIds),
                    builder.equal(root.get(AuditEntry_.timestamp), latestPerDevice));
        }, AuditFieldTripEvent.class);

        // Several events can share a device's latest timestamp. putIfAbsent keeps whichever of
        // them comes first in the results.
        for (AuditFieldTripEvent event : find(criteria)) {
            startByDevice.putIfAbsent(event.deviceId(), event);
        }

        return startByDevice;
    }

    /**
     * Left joins give rows with nulls for events lacking a device, affected user or location. The
     * twelve selected values must match the parameter order of the AuditFieldTripEvent
     * constructor. The device join is returned so callers can filter on it.
     */
    private static JpaJoin<AuditEntry, Device> selectFieldTripProjection(HibernateCriteriaBuilder builder, JpaCriteriaQuery<AuditFieldTripEvent> query, JpaRoot<AuditEntry> root) {
        JpaJoin<AuditEntry, Device> device = root.join(AuditEntry_.affectedDevice, JoinType.LEFT);
        JpaJoin<AuditEntry, AuditUser> user = root.join(AuditEntry_.affectedUser, JoinType.LEFT);
        JpaJoin<AuditEntry, AuditLocation> location = root.join(AuditEntry_.location, JoinType.LEFT);

        query.select(builder.construct(AuditFieldTripEvent.class,
                root.get(AuditEntry_.timestamp),
                root.get(AuditEntry_.eventType),
                device.get(Device_.id),
                device.get(Device_.shortId),
                device.get(Device_.deviceType),
                user.get(AuditUser_.userName),
                root.get(AuditEntry_.basestation).get(Basestation_.id),
                location.get(AuditLocation_.id),
                location.get(AuditLocation_.type),
                location.get(AuditLocation_.identifier),
                location.get(AuditLocation_.displayName),
                location.get(AuditLocation_.basestation).get(Basestation_.id)));

        return device;
    }

    /**
     * A stateless session keeps no cache of loaded objects, so memory does not grow with the
     * number of streamed rows. The stream closes before the commit, and the session closes last.
     * If the processor throws, the commit is skipped and the session is still closed.
     */
    private <R> void processResultsByCriteria(JpaCriteriaQuery<R> criteria, QueryResultProcessor<R> processor) {
        SessionFactory sessionFactory = getSession(false).getSessionFactory();

        try (StatelessSession statelessSession = sessionFactory.openStatelessSession()) {
            Transaction transaction = statelessSession.beginTransaction();
            Query<R> query = statelessSession.createQuery(criteria);
            query.setFetchSize(FIELD_TRIP_SCROLL_FETCH_SIZE);
            try (Stream<R> results = query.getResultStream()) {
                results.forEach(processor::process);
            }

            // Read only, commit just ends the transaction.
            transaction.commit();
        }
    }

}
