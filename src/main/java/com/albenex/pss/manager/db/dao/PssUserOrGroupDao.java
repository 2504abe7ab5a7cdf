/*
 * Stores and queries users and groups kept in pss_user, and maintains pss_user_principals, which
 * maps each user to itself and to every group it belongs to, directly or through nested groups.
 * Most finders build a Hibernate criteria query from a UserFilter and then either fetch-join
 * chosen collections or load them later with initialize. The principal table is rebuilt through a
 * numbered batch in object_id_list: ids are inserted, expandUserPrincipals adds group rows until
 * nothing new appears, streams the rows to a UserPrincipalCachePopulator, and the batch is then
 * removed. Video-share, wifi, role-tier and report queries read pss_user_principals, so they see
 * group membership as of the last rebuild.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.WifiNetworkReportEntry;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.manager.model.users.PssUserPrincipal;
import com.albenex.pss.manager.model.users.PssUserPrincipal_;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.query.SortDirection;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSetJoin;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * The filter predicates come from addFindCriteria and the standard ordering from
 * applyBaseOrderedUserQueryOptions. Neither is declared here, so both are inherited, and every
 * finder below relies on them for the UserFilter conditions.
 */
public class PssUserOrGroupDao extends PssUserOrGroupBaseDao {

    /**
     * A mutable set of search conditions, filled through chained setters that each return this and
     * read by addFindCriteria. Only includeDeleted and includeDisabled have non-default starting
     * values, so a fresh filter includes deleted and disabled entries until a caller turns them
     * off.
     */
    public static class UserFilter {
        public PssUserOrGroup.PssUserType type;
        public Long lastId;
        public String username;
        public String displayName;
        public String nameGlob;
        public List<List<Long>> roleIds;
        public String rfidId;
        /**
         * This starts as true, so callers that want only live entries must call
         * includeDeleted(false), as findByNameLike and findCreateVideoSharesFor do.
         */
        public boolean includeDeleted = true;
        public boolean includeDisabled = true;
        public Long supervisedByUserId;
        public Long supervisesUserId;
        public Long parentGroupId;
        public boolean immediateParentGroupMembersOnly;
        public String email;
        public String authenticationId;
        public String authenticationIdExact;

        public String analyticsTrackingId;

        public Integer minOriginFlagIntValue;

        public List<AnalyticsEnrolmentState> analyticsEnrolmentStates;

        public UserFilter type(PssUserOrGroup.PssUserType type) {
            this.type = type;
            return this;
        }

        public UserFilter includeDeleted(boolean includeDeleted) {
            this.includeDeleted = includeDeleted;
            return this;
        }

        public UserFilter includeDisabled(boolean includeDisabled) {
            this.includeDisabled = includeDisabled;
            return this;
        }

        /**
         * The group id and the immediate-members flag are set together, so a second call replaces
         * both values.
         */
        public UserFilter parentGroup(Long parentGroupId, boolean immediateParentGroupMembersOnly) {
            this.parentGroupId = parentGroupId;
            this.immediateParentGroupMembersOnly = immediateParentGroupMembersOnly;
            return this;
        }

        public UserFilter username(String username) {
            this.username = username;
            return this;
        }

        public UserFilter displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * The value is stored in nameGlob, not in username or displayName.
         */
        public UserFilter name(String name) {
            this.nameGlob = name;
            return this;
        }

        public UserFilter rfid(String rfidId) {
            this.rfidId = rfidId;
            return this;
        }

        public UserFilter supervisedBy(Long id) {
            this.supervisedByUserId = id;
            return this;
        }

        public UserFilter supervises(Long id) {
            this.supervisesUserId = id;
            return this;
        }

        public UserFilter roleIds(List<List<Long>> roleIds) {
            this.roleIds = roleIds;
            return this;
        }

        public UserFilter lastId(Long lastId) {
            this.lastId = lastId;
            return this;
        }

        public UserFilter email(final String email) {
            this.email = email;
            return this;
        }

        public UserFilter authenticationId(final String authenticationId) {
            this.authenticationId = authenticationId;
            return this;
        }

        public UserFilter authenticationIdExact(final String authenticationIdExact) {
            this.authenticationIdExact = authenticationIdExact;
            return this;
        }

        /**
         * Stores the smallest of the three auto-provisioning origin flag values, so one threshold
         * covers all three origins. With hypothetical values 4, 2 and 8, the field would become 2.
         */
        public UserFilter fromAutoProvisioning() {
            this.minOriginFlagIntValue = Math.min(PssUserOrGroup.OriginFlag.auto_resurrected_by_sso.value,
                                                  Math.min(PssUserOrGroup.OriginFlag.auto_reenabled_by_sso.value, PssUserOrGroup.OriginFlag.auto_provisioned.value));
            return this;
        }

        public UserFilter analyticsEnrolmentStates(List<AnalyticsEnrolmentState> analyticsEnrolmentStates) {
            this.analyticsEnrolmentStates = analyticsEnrolmentStates;
            return this;
        }

        public UserFilter analyticsTrackingId(String analyticsTrackingId) {
            this.analyticsTrackingId = analyticsTrackingId;
            return this;
        }

    }

    /**
     * Holds the create and drop statements for an index on user_auto_share_user that is led by
     * share_with_user_id. That column order serves lookups from the shared-with side, such as the
     * share_with_user_id branch of the delete in removeRelationsForDeletedUserOrGroup.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject AUTO_SHARE_USER_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject("" +
                                                                                                                                           "create index user_auto_share_user_rev_index on user_auto_share_user (share_with_user_id, user_id)",
                                                                                                                                       "drop index user_auto_share_user_rev_index on user_auto_share_user");


    /**
     * The unique index is partial, so any number of rows may have a null authentication_id. Two
     * rows with the same non-null value are rejected by the database.
     */
    public static final DialectAwareSimpleAuxiliaryDatabaseObject UNIQUE_AUTH_ID_INDEX = new DialectAwareSimpleAuxiliaryDatabaseObject("create unique index user_authentication_id on pss_user (authentication_id) where authentication_id is not null",
                                                                                                                                       "drop index user_authentication_id on pss_user");
    private static final Log LOG = Log.makeLog();

    /**
     * Caps the number of repeated group-expansion inserts in expandUserPrincipals. Group nesting
     * deeper than about this many levels is left incomplete, and an info message is logged.
     */
    private static final int MAX_DEPTH = 100;

    /**
     * Sets the most lowercase names placed in one IN list by findByNamesAsList. For example, 2500
     * names become three queries of 1000, 1000 and 500.
     */
    public static final int NAME_LOOKUP_CHUNK_SIZE = 1000;

    /**
     * This shares the same data source identity and is used only to delete object_id_list batches
     * once a principal rebuild has finished.
     */
    private final ObjectListDao objectList;

    public PssUserOrGroupDao(DataSourceIdentity identity) {
        super(identity);
        this.objectList = new ObjectListDao(identity);
    }

    /**
     * The cast to PssUserType picks the three-argument overload with no type restriction, so users
     * and groups both match.
     */
    public PssUserOrGroup findByName(final String username, boolean includeDeleted) {
        return findByName(username, (PssUserOrGroup.PssUserType) null, includeDeleted);
    }

    /**
     * An empty or null username returns null straight away, without running a query.
     */
    public PssUserOrGroup findByName(final String username, final PssUserOrGroup.PssUserType type, boolean includeDeleted) {
        if (StringUtil.isEmpty(username)) {
            return null;
        }
        return find(username, type, includeDeleted);
    }

    /**
     * Keys are lowercased usernames, so callers should look up with
     * PssUserOrGroup.getLowerUserName. If two rows map to the same key, the merge function keeps
     * the first one found.
     */
    public Map<String, PssUserOrGroup> findByNames(final Collection<String> usernames, final boolean includeDeleted) {
        return findByNamesAsList(usernames, includeDeleted).stream()
                                                           .collect(Collectors.toMap(u -> PssUserOrGroup.getLowerUserName(u.getUsername()), Function.identity(), (a, b) -> a));
    }

    /**
     * Matching is done on usernameLower. Empty names are dropped, and names that differ only in
     * case are sent once, so an input of "Bob", "bob" and "" queries the single value for bob.
     */
    private List<PssUserOrGroup> findByNamesAsList(Collection<String> usernames, final boolean includeDeleted) {
        if (CollectionUtil.isEmpty(usernames)) {
            return new ArrayList<>();
        }
        final List<String> lowerNames = usernames.stream()
                                                 .filter(name -> !StringUtil.isEmpty(name))
                                                 .map(PssUserOrGroup::getLowerUserName)
                                                 .distinct()
                                                 .toList();
        final UserFilter filter = new UserFilter().includeDeleted(includeDeleted);

        List<PssUserOrGroup> results = new ArrayList<>();
        // Each chunk is a subList view of lowerNames, which stays unchanged during the loop. The
        // query for each chunk runs and is added to results before the next chunk is built.
        for (int start = 0; start < lowerNames.size(); start += NAME_LOOKUP_CHUNK_SIZE) {
            final List<String> chunk = lowerNames.subList(start, Math.min(start + NAME_LOOKUP_CHUNK_SIZE, lowerNames.size()));

            // The filter sets only includeDeleted, so the conditions come from the shared criteria
            // plus the IN list on usernameLower added below.
            final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
                addFindCriteria(builder, criteriaQuery, root, predicates, filter);
                predicates.add(root.get(PssUserOrGroup_.usernameLower).in(chunk));
            });

            results.addAll(findByCriteria(query));
        }

        return results;
    }

    /**
     * Deleted entries are always excluded. The type may be null to match any type.
     */
    public List<PssUserOrGroup> findByNameLike(final String like, final PssUserOrGroup.PssUserType type) {
        final UserFilter filter = new UserFilter().type(type).includeDeleted(false);
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
            // The pattern is passed through unchanged to a case-insensitive like on usernameLower,
            // so the caller must supply its own wildcards.
            predicates.add(builder.ilike(root.get(PssUserOrGroup_.usernameLower), like));
        });
        return findByCriteria(query);
    }

    /**
     * A null result from findByName passes through initialize unchanged and is returned as null.
     */
    public PssUserOrGroup findByNameInitialized(final String username, final PssUserOrGroup.PssUserType type, final boolean includeDeleted) {
        return initialize(findByName(username, type, includeDeleted));
    }

    /**
     * Takes a pessimistic write lock on the matched row for the rest of the current transaction,
     * so concurrent updaters of the same user wait. It then initializes the row's lazy
     * collections.
     */
    public PssUserOrGroup findByNameLocked(final String username, final PssUserOrGroup.PssUserType type, final boolean includeDeleted) {
        if (StringUtil.isEmpty(username)) {
            return null;
        }
        final UserFilter filter = new UserFilter().username(username).type(type).includeDeleted(includeDeleted);
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
        });

        return initialize(findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE));
    }

    /**
     * Returns every user or group whose supervisedUsers set contains the given user, which means
     * the supervisors of that user. The user must already have an id.
     */
    public List<PssUserOrGroup> getSupervisors(final PssUserOrGroup user) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // The subquery joins each candidate to the users it supervises and keeps the
            // candidate's id when the supervised id equals user.getId().
            JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserOrGroup> supervisedUser = subquery.from(PssUserOrGroup.class);
            JpaSetJoin<PssUserOrGroup, PssUserOrGroup> supervised = supervisedUser.join(PssUserOrGroup_.supervisedUsers);
            subquery.select(supervisedUser.get(PssUserOrGroup_.id))
                    .where(builder.equal(supervised.get(PssUserOrGroup_.id), user.getId()));

            predicates.add(root.get(PssUserOrGroup_.id).in(subquery));
        });
        return findByCriteria(query);
    }

    /**
     * Pages through users and groups that supervise at least one other user and that also match
     * supervisorRoles through addRolesCriteria. Each row comes with its supervisedUsers already
     * loaded.
     */
    public List<PssUserOrGroup> getSupervisorBatch(final int batchStartIndex, final int batchSizeLimit,
                                                   List<List<Long>> supervisorRoles) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            // The supervised users are fetch-joined so each entry arrives with them loaded, and
            // distinct collapses the duplicate root rows that this join produces.
            root.fetch(PssUserOrGroup_.supervisedUsers, JoinType.LEFT);
            criteriaQuery.distinct(true);
            JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserOrGroup> supervisorUser = subquery.from(PssUserOrGroup.class);
            // The inner join in the subquery keeps only ids that have at least one supervised
            // user.
            supervisorUser.join(PssUserOrGroup_.supervisedUsers);
            subquery.select(supervisorUser.get(PssUserOrGroup_.id)).distinct(true);
            predicates.add(root.get(PssUserOrGroup_.id).in(subquery));
            addRolesCriteria(builder, criteriaQuery, root, predicates, supervisorRoles);
        });
        // The page size and start index are applied to the outer query, which carries the fetch
        // join.
        return findByCriteria(query, batchSizeLimit, batchStartIndex);
    }

    /**
     * Builds a username-and-type filter and expects at most one match. Callers reach it only after
     * checking that the username is not empty.
     */
    private PssUserOrGroup find(final String username, final PssUserOrGroup.PssUserType type, final boolean includeDeleted) {
        final UserFilter filter = new UserFilter().username(username).type(type).includeDeleted(includeDeleted);
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
        });

        return findUniqueByCriteria(query, 1);
    }

    public PssUserOrGroup getById(Long id, boolean initialized) {
        return getById(id, null, initialized);
    }

    /**
     * A null type means no type condition. When initialized is true, the lazy collections are
     * loaded through initialize before the result is returned.
     */
    public PssUserOrGroup getById(Long id, PssUserOrGroup.PssUserType type, boolean initialized) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(PssUserOrGroup_.id), id));
            if (type != null) {
                predicates.add(builder.equal(root.get(PssUserOrGroup_.type), type));
            }
        });
        final PssUserOrGroup ug = findUniqueByCriteria(query);
        return initialized ? initialize(ug) : ug;
    }

    /**
     * Removes every row of the principal table. Until a rebuild runs, getPrincipalIds and the
     * principal-based queries find nothing.
     */
    public void deleteAllUserPrincipals() {
        createSQLQuery("delete from pss_user_principals").executeUpdate();
    }

    /**
     * Receives one call per user, with that user's principal ids in ascending order, including the
     * user's own id.
     */
    public interface UserPrincipalCachePopulator {
        void updatePrincipal(long userId, long[] principalIds);
    }

    /**
     * Deleting everything first also clears rows for ids that are no longer in pss_user. The
     * per-batch delete in expandUserPrincipals only touches ids still present.
     */
    public void populateUserRelationsCache(final UserPrincipalCachePopulator principalCache) {
        deleteAllUserPrincipals();
        updateUserRelationsCacheForAllUsersAndGroups(principalCache);
    }

    /**
     * Rebuilds principal rows for the given user ids, plus every user whose current principals
     * include one of groupsChangedIds. ids must not be null. When ids is empty, nothing is done,
     * even if groups changed.
     */
    public void updateUserRelationsCache(final Collection<Long> ids, final Collection<Long> groupsChangedIds,
                                         final UserPrincipalCachePopulator principalCache) {
        if (!ids.isEmpty()) {
            // With more than 1000 ids, the whole table is rebuilt instead of building a long
            // literal IN list.
            if (ids.size() > 1000) {
                updateUserRelationsCacheForAllUsersAndGroups(principalCache);
            } else {
                // The ids are written into the SQL as numeric literals and loaded into a fresh
                // object_id_list batch, which expandUserPrincipals then reads.
                final int batchId = ObjectListDao.assignNextObjectListBatchId();
                final StringBuilder sql = new StringBuilder(ids.size() * 20 + 100);
                sql.append("insert into object_id_list (batch_id, object_id) ");
                sql.append("select " + batchId + ", id from pss_user where id in (");
                String sep = "";
                for (final long id : ids) {
                    sql.append(sep);
                    sql.append(id);
                    sep = ",";
                }
                sql.append(")");

                // Users who currently have a changed group among their principals are added
                // through a union, because their inherited groups may also change. The union also
                // removes duplicate pairs.
                if (groupsChangedIds != null && !groupsChangedIds.isEmpty()) {
                    sql.append("  union ");
                    sql.append("select distinct " + batchId + ", user_id from pss_user_principals where principal_id in (");
                    sep = "";
                    for (final long id : groupsChangedIds) {
                        sql.append(sep);
                        sql.append(id);
                        sep = ",";
                    }
                    sql.append(")");
                }
                // The steps must run in this order: fill the batch, expand and report it, then
                // delete the batch rows.
                createSQLQuery(sql.toString()).executeUpdate();
                expandUserPrincipals(batchId, principalCache);
                objectList.cleanupObjectListBatch(batchId);
            }
        }
    }

    /**
     * Loads every id in pss_user into one batch, then expands and cleans it up the same way as the
     * partial update.
     */
    private void updateUserRelationsCacheForAllUsersAndGroups(final UserPrincipalCachePopulator principalCache) {
        final int batchId = ObjectListDao.assignNextObjectListBatchId();
        createSQLQuery("insert into object_id_list (batch_id, object_id) select " + batchId + ", id from pss_user").executeUpdate();
        expandUserPrincipals(batchId, principalCache);
        objectList.cleanupObjectListBatch(batchId);
    }

    /**
     * Rebuilds the rows for every id in the batch. First each id becomes its own principal, then
     * repeated inserts add parent groups until a pass adds nothing, and finally the sorted rows
     * are streamed to principalCache.
     */
    private void expandUserPrincipals(final int batchId, final UserPrincipalCachePopulator principalCache) {
        final String src = "object_id_list where batch_id = " + batchId;
        // Old rows for the batch are deleted first, so the expansion starts again from the self
        // rows.
        createSQLQuery("delete from pss_user_principals where user_id in (select object_id from " + src + ")").executeUpdate();
        createSQLQuery("insert into pss_user_principals (user_id, principal_id) select object_id, object_id from " + src).executeUpdate();
        // Each pass adds, for every batch user, the parent groups of principals it already has,
        // skipping any principal whose state is DELETED and any pair already present. For example,
        // user 5 in group 10, which sits inside group 20, gains (5,10) on the first pass, gains
        // (5,20) on the second, and the third pass adds nothing.
        final SQLQuery<?> expandQuery = createSQLQuery("" +
            "insert into pss_user_principals (user_id, principal_id)" +
            " select distinct up.user_id, upg.group_id" +
            " from" +
            "   pss_user_principals up" +
            "     inner join" +
            "   pss_user_parent_group upg on upg.user_id = up.principal_id" +
            " where" +
            "   up.user_id in (select object_id from " + src + ")" +
            " and" +
            "   up.principal_id in (select id from pss_user where state <> " + PssUserOrGroup.PssUserState.DELETED.ordinal() + ")" +
            " and" +
            "   not exists (select * from pss_user_principals cup where cup.user_id = up.user_id and cup.principal_id = upg.group_id)" +
            " ");
        // The loop ends on the first pass that inserts no rows. After MAX_DEPTH + 1 passes that
        // still added rows, it logs and gives up.
        for (int i = 0; ; ++i) {
            final int additions = expandQuery.executeUpdate();
            if (additions == 0) {
                break;
            }
            if (i >= MAX_DEPTH) {
                LOG.info("pss_user_principals population failed to stablise after %s iterations", MAX_DEPTH);
                break;
            }
        }

        // Ordering by user and then principal makes each user's rows contiguous and ascending. The
        // loop below depends on this to know when a user's list is complete.
        final SQLQuery<UserPrincipalRow> extractQuery = createSQLQuery("select user_id, principal_id from pss_user_principals up where user_id in (select object_id from " + src + ") order by user_id asc, principal_id asc", UserPrincipalRow.class);
        // The fetch size and forward-only scroll keep memory flat when the batch covers every
        // user.
        extractQuery.setFetchSize(4096);
        long userId = -1;
        // The buffer is reused for each user. A copy of exactly principalCount entries is handed
        // out, so later users do not overwrite a list already passed on.
        final long[] sortedPrincipalIds = new long[1024];
        int principalCount = 0;
        // Rows are ordered by user, so principals are collected until the user id changes
        final ScrollableResults<UserPrincipalRow> results = extractQuery.scroll(ScrollMode.FORWARD_ONLY);
        try {
            while (results.next()) {
                final UserPrincipalRow row = results.get();
                // The value -1 marks that no user has been seen yet, so the first change of user
                // flushes nothing.
                if (userId != row.uid) {
                    if (userId != -1) {
                        principalCache.updatePrincipal(userId, Arrays.copyOf(sortedPrincipalIds, principalCount));
                    }
                    userId = row.uid;
                    principalCount = 0;
                }
                // Keeps at most 1024 principals per user. Any further rows for that user are
                // skipped.
                if (principalCount < sortedPrincipalIds.length) {
                    sortedPrincipalIds[principalCount++] = row.pid;
                }
            }
            // The final user has no following change of id, so that user is flushed after the
            // loop. If there were no rows at all, nothing is flushed.
            if (userId != -1) {
                principalCache.updatePrincipal(userId, Arrays.copyOf(sortedPrincipalIds, principalCount));
            }
        } finally {
            // The scroll is closed even when the populator throws, which releases the cursor.
            results.close();
        }
    }

    /**
     * A row holder for the two extracted columns. It accepts any Number, because databases may
     * return the id columns as different numeric types.
     */
    static class UserPrincipalRow {
        Long uid;
        Long pid;

        public UserPrincipalRow(Number uid, Number pid) {
            this.uid = uid != null ? uid.longValue() : null;
            this.pid = pid != null ? pid.longValue() : null;
        }
    }

    /**
     * Returns every principal id for the given user id, including the id itself, because each user
     * is stored as its own principal. The result is empty if the principal table has not been
     * rebuilt for that user.
     */
    public List<Long> getPrincipalIds(final long principalId) {
        final SQLQuery<Long> query = createSQLQuery("select principal_id as pid from pss_user_principals where user_id = :uid", Long.class);
        query.setParameter("uid", principalId, StandardBasicTypes.LONG);
        query.addScalar("pid", StandardBasicTypes.LONG);
        return query.list();
    }

    /**
     * Returns the live users and groups that appear in the createVideoSharesFor set of the owner
     * or of any group the owner belongs to, as read from the principal table. The owner must have
     * an id.
     */
    public List<PssUserOrGroup> findCreateVideoSharesFor(final PssUserOrGroup owner) {
        final UserFilter userFilter = new UserFilter().includeDeleted(false);
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, userFilter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
            // This subquery holds the owner's principal ids, meaning the owner and every group it
            // is in.
            JpaSubQuery<Long> principalSubquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserPrincipal> principal = principalSubquery.from(PssUserPrincipal.class);
            JpaJoin<PssUserPrincipal, PssUserOrGroup> userPrincipal = principal.join(PssUserPrincipal_.user, JoinType.INNER);
            principalSubquery.select(principal.get(PssUserPrincipal_.principalId))
                             .where(userPrincipal.get(PssUserOrGroup_.id).equalTo(owner.getId()));

            // This subquery holds the distinct targets of createVideoSharesFor taken from any of
            // those principals.
            JpaSubQuery<Long> shareUserSubquery = criteriaQuery.subquery(Long.class);
            JpaRoot<PssUserOrGroup> shareUser = shareUserSubquery.from(PssUserOrGroup.class);
            JpaSetJoin<PssUserOrGroup, PssUserOrGroup> shareUserPrincipal = shareUser.join(PssUserOrGroup_.createVideoSharesFor, JoinType.INNER);
            shareUserSubquery.select(shareUserPrincipal.get(PssUserOrGroup_.id)).distinct(true)
                             .where(shareUser.get(PssUserOrGroup_.id).in(principalSubquery));

            predicates.add(root.get(PssUserOrGroup_.id).in(shareUserSubquery));
        });
        return findByCriteria(query);
    }

    /**
     * Passes the group id with immediate-members-only set to true and no result limit.
     */
    public List<PssUserOrGroup> findImmediateGroupMembers(final Long parentGroupdId) {
        final UserFilter filter = new UserFilter().parentGroup(parentGroupdId, true);
        return findWithMinimalJoins(filter, null);
    }

    /**
     * Builds a query with roles and rfidIds always fetch-joined. The optional fetch joins are
     * added on top, and the results are read through findByCriteriaWithFetchJoins.
     */
    public List<PssUserOrGroup> getPssUsersOrGroups(final PssUserOrGroup.PssUserType type,
                                                    final boolean includeDeleted,
                                                    final boolean includeNetworks,
                                                    final boolean includeAllRelationships,
                                                    final PssUserOrGroup.SortBy sortBy, final Boolean sortAscending) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            if (type != null) {
                predicates.add(root.get(PssUserOrGroup_.type).equalTo(type));
            }

            if (!includeDeleted) {
                predicates.add(builder.notEqual(root.get(PssUserOrGroup_.state), PssUserOrGroup.PssUserState.DELETED));
            }

            if (includeNetworks) {
                root.fetch(PssUserOrGroup_.wifiNetworks, JoinType.LEFT);
            }

            if (includeAllRelationships) {
                root.fetch(PssUserOrGroup_.stats, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.supervisedUsers, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.createIncidentSharesFor, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.userGroups, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.autoShareWithUsers, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.createVideoSharesFor, JoinType.LEFT);
                root.fetch(PssUserOrGroup_.usersWhoAutoShareWithMe, JoinType.LEFT);
            }

            if (sortBy != null) {
                // A null sortAscending counts as ascending.
                SortDirection sortDirection = sortAscending == null ?
                    SortDirection.ASCENDING
                    : (sortAscending ? SortDirection.ASCENDING : SortDirection.DESCENDING);
                switch (sortBy) {
                    case USERNAME: {
                        criteriaQuery.orderBy(builder.sort(root.get(PssUserOrGroup_.usernameLower), sortDirection));
                        break;
                    }
                    // Both name options sort by displayName, so they give the same order.
                    case FIRST_NAME:
                    case LAST_NAME: {
                        criteriaQuery.orderBy(builder.sort(root.get(PssUserOrGroup_.displayName), sortDirection));
                        break;
                    }
                    case STATE: {
                        criteriaQuery.orderBy(builder.sort(root.get(PssUserOrGroup_.state), sortDirection));
                        break;
                    }
                    // An unknown sort option is logged and no ordering is added; the query still
                    // runs.
                    default:
                        LOG.error("Don't know how to handle sort criteria:%s", sortBy);
                }
            }
        });

        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * Returns null, not an empty list, when the operator is null.
     */
    public List<WifiNetworkWithStaticIp> getWifiNetworks(final PssUserOrGroup operator) {
        final List<WifiNetworkReportEntry> networkReports = getWifiNetworkReports(operator);
        return networkReports == null ? null : networkReports.stream().map(r -> r.network).collect(Collectors.toList());
    }

    /**
     * Collects the wifi networks of the operator and of every principal the operator has, with the
     * operator's own entries placed first. Entries that share an SSID are then merged into the
     * first one.
     */
    public List<WifiNetworkReportEntry> getWifiNetworkReports(final PssUserOrGroup operator) {
        if (operator == null) {
            return null;
        }
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.wifiNetworks, JoinType.LEFT);
            // The subquery selects every principal of the operator, which includes the operator
            // itself, so the outer query fetches the networks for all of them.
            JpaSubQuery<PssUserOrGroup> subquery = criteriaQuery.subquery(PssUserOrGroup.class);
            JpaRoot<PssUserPrincipal> from = subquery.from(PssUserPrincipal.class);
            subquery.select(from.get(PssUserPrincipal_.principal)).where(from.get(PssUserPrincipal_.user).equalTo(operator));
            predicates.add(root.in(subquery));
            criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.usernameLower)));
        });
        PssUserOrGroup actualOperator = null;
        final ArrayList<WifiNetworkReportEntry> result = new ArrayList<>();
        for (final PssUserOrGroup ug : findByCriteria(query)) {
            // The operator is held back so its networks can be placed at the front once the loop
            // ends. The other principals keep their order by username.
            if (ug.equals(operator)) {
                actualOperator = ug;
                continue;
            }
            result.addAll(WifiNetworkReportEntry.wrap(ug.getWifiNetworks(), ug));
        }
        if (actualOperator != null) {
            result.addAll(0, WifiNetworkReportEntry.wrap(actualOperator.getWifiNetworks(), actualOperator));
        }
        // The SSID bytes are wrapped in ByteBuffer because ByteBuffer equality and hash compare
        // content, while a plain byte array compares by identity.
        final Map<ByteBuffer, WifiNetworkReportEntry> entries = new HashMap<>();
        for (final Iterator<WifiNetworkReportEntry> it = result.iterator(); it.hasNext(); ) {
            final WifiNetworkReportEntry entry = it.next();
            // The first entry for an SSID wins, and that is the operator's if it has one. A later
            // duplicate is removed from the list and its sources are merged into the kept entry.
            final WifiNetworkReportEntry existing = entries.putIfAbsent(ByteBuffer.wrap(entry.network.getWifiNetwork().getSsid()), entry);
            if (existing != null) {
                it.remove();
                existing.sources.addAll(entry.sources);
            }
        }
        return result;
    }

    /**
     * Returns users with a version above minHibernateVersion and an id above sendingFromUserId, in
     * id order and at most maxRecords of them. Passing the last id received continues from where
     * the previous call stopped.
     */
    public List<PssUserOrGroup> findForReplication(final long minHibernateVersion, final long sendingFromUserId, final int maxRecords) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);
            root.fetch(PssUserOrGroup_.autoShareWithUsers, JoinType.LEFT);
            root.fetch(PssUserOrGroup_.supervisedUsers, JoinType.LEFT);

            JpaSubQuery<PssUserOrGroup> subquery = criteriaQuery.subquery(PssUserOrGroup.class);
            JpaRoot<PssUserOrGroup> subqueryFrom = subquery.from(PssUserOrGroup.class);
            // The limit is applied in the subquery, on users alone, so the fetch joins on roles
            // and other sets cannot shrink the number of users returned.
            subquery.select(subqueryFrom).where(builder.gt(subqueryFrom.get(PssUserOrGroup_.version), minHibernateVersion),
                                                builder.gt(subqueryFrom.get(PssUserOrGroup_.id), sendingFromUserId)).orderBy(builder.asc(subqueryFrom.get(PssUserOrGroup_.id))).fetch(maxRecords);
            predicates.add(root.in(subquery));
            criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.id)));
        });
        return findByCriteria(query);
    }

    public List<PssUserOrGroup> findWithMinimalJoins(UserFilter filter, Integer maxResults) {
        return findWithMinimalJoins(filter, maxResults, null);
    }

    /**
     * Selects the matching ids in a paged subquery, then loads those rows with only rfidIds
     * fetch-joined. Paging therefore counts users, not joined rows.
     */
    public List<PssUserOrGroup> findWithMinimalJoins(UserFilter filter, Integer maxResults, Integer firstResult) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
            final JpaSubQuery<Long> subquery = getMinimalJoinsSubquery(builder, criteriaQuery, firstResult, maxResults, filter);
            predicates.add(root.get(PssUserOrGroup_.id).in(subquery));
            // With an offset in use, the results are also ordered by usernameLower, to match the
            // order the subquery used to choose the page.
            if (firstResult != null) {
                criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.usernameLower)));
            }
        });
        return findByCriteria(query);
    }

    /**
     * Builds a subquery that returns the ids matching the filter. When both firstResult and
     * maxResults are given, it is ordered by usernameLower so that successive pages are stable.
     */
    private JpaSubQuery<Long> getMinimalJoinsSubquery(HibernateCriteriaBuilder builder, JpaCriteriaQuery<PssUserOrGroup> criteriaQuery, Integer firstResult, Integer maxResults, UserFilter filter) {
        final JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
        final JpaRoot<PssUserOrGroup> subqueryFrom = subquery.from(PssUserOrGroup.class);
        final DAO.Predicates innerPredicates = new DAO.Predicates();

        // A null maxResults means no limit.
        subquery.select(subqueryFrom.get(PssUserOrGroup_.id)).fetch(maxResults);
        if (firstResult != null && maxResults != null) {
            subquery.orderBy(builder.asc(subqueryFrom.get(PssUserOrGroup_.usernameLower)));
        }
        addFindCriteria(builder, subquery, subqueryFrom, innerPredicates, filter);
        subquery.where(innerPredicates.toArray());
        // The offset and limit are set after the where clause. A null firstResult leaves no
        // offset.
        subquery.offset(firstResult).fetch(maxResults);
        return subquery;
    }

    public List<PssUserOrGroup> findAllWithMinimalJoins(UserFilter filter) {
        return findWithMinimalJoins(filter, null);
    }

    /**
     * Loads rows matching the filter with rfidIds fetch-joined, leaving out the excluded entry
     * only when it has an id. A transient or null excluded value excludes nothing.
     */
    public List<PssUserOrGroup> findWithMinimalJoinsExcluding(UserFilter filter, PssUserOrGroup excluded, Integer maxResults) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
            if (excluded != null && excluded.getId() != null) {
                predicates.add(builder.notEqual(root.get(PssUserOrGroup_.id), excluded.getId()));
            }
        });

        return findByCriteria(query, maxResults);
    }

    /**
     * The limit is handled by findByCriteriaWithFetchJoins, because this query also fetch-joins
     * roles and rfidIds.
     */
    public List<PssUserOrGroup> findWithJoins(UserFilter filter, Integer maxResults) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
        });

        return findByCriteriaWithFetchJoins(query, maxResults);
    }

    public List<PssUserOrGroup> findAllWithJoins(UserFilter filter) {
        return findWithJoins(filter, null);
    }


    /**
     * Wraps the caller's query function so that roles and rfidIds are fetch-joined before the
     * caller adds its own predicates and fetches.
     */
    protected JpaCriteriaQuery<PssUserOrGroup> buildCriteriaQueryWithJoins(final DAO.CriteriaQueryFunctionWithPredicates<PssUserOrGroup> queryFunction) {
        return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.roles, JoinType.LEFT);
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    /**
     * Streams every entry of the given type to the processor. The filter keeps its default flags,
     * so deleted and disabled entries are included.
     */
    public void processAll(PssUserOrGroup.PssUserType type, QueryResultProcessor<PssUserOrGroup> processor) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, new UserFilter().type(type));
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
        });
        processResultsWithNoJoinsByCriteria(query, processor);
    }

    public void processWithMinimalJoins(final UserFilter filter, Integer maxResults, Integer firstResult, QueryResultProcessor<PssUserOrGroup> processor) {
        final JpaCriteriaQuery<PssUserOrGroup> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(PssUserOrGroup_.rfidIds, JoinType.LEFT);
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            applyBaseOrderedUserQueryOptions(builder, root, criteriaQuery);
            // When an offset is given, ordering by usernameLower makes the pages follow one
            // another in a stable order.
            if (firstResult != null) {
                criteriaQuery.orderBy(builder.asc(root.get(PssUserOrGroup_.usernameLower)));
            }
        });
        processResultsWithNoJoinsByCriteria(query, maxResults, firstResult, processor);
    }

    public void processWithMinimalJoins(final UserFilter filter, QueryResultProcessor<PssUserOrGroup> processor) {
        processWithMinimalJoins(filter, null, null, processor);
    }

    /**
     * Loads each lazy collection while the session is open, so callers can use them after it
     * closes. A null input is returned unchanged.
     */
    public PssUserOrGroup initialize(final PssUserOrGroup ug) {
        if (ug != null) {
            Hibernate.initialize(ug.getUsersWhoAutoShareWithMe());
            Hibernate.initialize(ug.getSupervisedUsers());
            Hibernate.initialize(ug.getAutoShareWithUsers());
            Hibernate.initialize(ug.getCreateVideoSharesFor());
            Hibernate.initialize(ug.getCreateIncidentSharesFor());
            Hibernate.initialize(ug.getUserGroups());
            Hibernate.initialize(ug.getRoles());
            Hibernate.initialize(ug.getStats());
        }
        return ug;
    }

    /**
     * The filter is applied to a count query rather than a row query. The Long result is narrowed
     * to an int.
     */
    public int count(UserFilter filter) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            addFindCriteria(builder, criteriaQuery, root, predicates, filter);
            criteriaQuery.select(builder.count(root));
        }, Long.class);
        final Long count = findUniqueResult(query);
        return count.intValue();
    }

    /**
     * Deletes the rows in the relation tables that refer to the given entry, on either side of
     * each pair. A transient entry has no stored rows, so it is skipped.
     */
    public void removeRelationsForDeletedUserOrGroup(final PssUserOrGroup ug) {
        if (ug.isTransient()) {
            return;
        }
        createSQLQuery("delete from user_auto_share_user where share_with_user_id = :uid or user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from user_supervised_user where user_id = :uid or supervised_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_parent_group where user_id = :uid or group_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_roles where pss_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from pss_user_hidden_messages where user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
        createSQLQuery("delete from user_ble_profile where pss_user_id = :uid").setParameter("uid", ug.getId(), StandardBasicTypes.LONG).executeUpdate();
    }

    /**
     * Returns 0 when the table is empty, because the maximum is then null.
     */
    public Long getMaxHibernateVersionNumber() {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            criteriaQuery.select(builder.max(root.get(PssUserOrGroup_.version)).asLong());
        }, Long.class);
        final Long max = findUniqueResult(query);
        return max != null ? max : 0L;
    }

    /**
     * Checks only the current session and does not open a new one.
     */
    public boolean isAttached(PssUserOrGroup ug) {
        return getSession(false).contains(ug);
    }

    /**
     * Maps the two columns of the report query in order: the total number of users and the number
     * of active users. Both values must be non-null.
     */
    public static class ManagementHighLevelSummaryReportUserCounts{
        public long count;
        public long activeCount;

        public ManagementHighLevelSummaryReportUserCounts(final Number count, final Number activeCount) {
            this.count = count.longValue();
            this.activeCount = activeCount.longValue();
        }
    }

    /**
     * Counts non-deleted users of type USER who hold the role directly or through a group in the
     * principal table. A user counts as active when its lowercase username matches an audit user
     * named in undock or assign events strictly between the two dates. The distinct inner select
     * gives at most one joined row per user, so COUNT(*) is not inflated.
     */
    public ManagementHighLevelSummaryReportUserCounts getInfoForManagementHighLevelSummaryReport(final PssRole reportUserRole, final Date startDate, final Date endDate) {
        final SQLQuery<ManagementHighLevelSummaryReportUserCounts> query = createSQLQuery(
            "SELECT COUNT(*) as user_count, COUNT( DISTINCT x.activeUser ) as active_user_count " +
            "FROM pss_user pu " +
            "LEFT JOIN (" +
            " SELECT DISTINCT (LOWER( au.user_name ) ) activeUser" +
            " FROM audit_log al INNER JOIN audit_user au ON  al.affected_user_id = au.id" +
            " WHERE al.event_type in ( " + StringUtil.cList(DeviceDao.UNDOCK_ASSIGN_EVENTS) + ")" +

            " AND al.timestamp > :startDate AND al.timestamp < :endDate ) x on  x.activeUser = pu.username_lower " +
            "WHERE pu.id in " +
            "(SELECT pup.user_id FROM pss_user_principals pup INNER JOIN pss_user_roles pur ON pup.principal_id = pur.pss_user_id AND pur.pss_role_id = :role ) " +
            "AND pu.type = " + PssUserOrGroup.PssUserType.USER.ordinal() +
            " AND pu.state != " + PssUserOrGroup.PssUserState.DELETED.ordinal()

            , ManagementHighLevelSummaryReportUserCounts.class).setParameter("role", reportUserRole.getId(), StandardBasicTypes.LONG).setParameter("startDate", startDate, StandardBasicTypes.TIMESTAMP).setParameter("endDate", endDate, StandardBasicTypes.TIMESTAMP);

        return query.uniqueResult();

    }

    /**
     * Takes the smallest role_assignment_tier among all roles reached through the user's
     * principals, so a lower number counts as higher. With no roles found, it returns
     * PssRole.MAX_ASSIGNMENT_TIER.
     */
    public int getHighestTierForUser(final PssUserOrGroup ug) {
        final SQLQuery<Integer> query = createSQLQuery(
            "SELECT MIN(pr.role_assignment_tier) " +
            "FROM pss_user_principals pup " +
            "JOIN pss_user_roles pur ON pur.pss_user_id = pup.principal_id " +
            "JOIN pss_role pr ON pr.id = pss_role_id " +
            "WHERE pup.user_id = :userId"
            , Integer.class).setParameter("userId", ug.getId(), StandardBasicTypes.LONG);

        if (query.uniqueResult() == null) return PssRole.MAX_ASSIGNMENT_TIER;
        return query.uniqueResult();
    }


    /**
     * Evicts every user and group from the session, so an updated copy can be attached again.
     */
    public void evictAll() {
        org.hibernate.Session session = getSession(false);
        for (Map.Entry<Object, org.hibernate.engine.spi.EntityEntry> entry
                : ((org.hibernate.engine.spi.SessionImplementor) session).getPersistenceContextInternal().reentrantSafeEntityEntries()) {
            if (entry.getKey() instanceof PssUserOrGroup) {
                session.evict(entry.getKey());
            }
        }
    }
}
