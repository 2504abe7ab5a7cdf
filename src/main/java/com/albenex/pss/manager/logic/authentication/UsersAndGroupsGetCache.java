/*
 * Caches user and group lists produced by caller-supplied loaders in four Guava caches, each
 * bounded in size and dropping entries left unread for a configured number of minutes. get routes
 * keyed queries by whether a supervisor was given, getOperators keeps one fixed entry and getAll
 * keys by user type; each turns a load failure into a logged empty list. invalidate clears all
 * four at once, so the next call of each kind runs its loader again.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

class UsersAndGroupsGetCache {
    private static final String OPERATORS_KEY = "operators";

    private static final Log LOG = Log.makeLog();

    /**
     * Holds keyed queries without a supervisor; supervisor queries go to the next cache so each
     * has its own size and expiry.
     */
    private final Cache<QueryBasedIndex, List<UserNameAdto>> resultsWithoutSupervisor;
    private final Cache<QueryBasedIndex, List<UserNameAdto>> resultsWithSpecifiedSupervisor;
    private final Cache<String, List<UserNameAdto>> resultsForOperator;
    private final Cache<String, List<UserNameAdto>> resultsForAll;

    UsersAndGroupsGetCache(
            int usersCacheSize,
            int supervisedUsersCacheSize,
            int usersCacheExpiryLengthMinutes,
            int supervisedUsersCacheExpiryLengthMinutes,
            int operatorUsersCacheExpiryLengthMinutes,
            int allUsersCacheExpiryLengthMinutes
    ) {
        resultsWithoutSupervisor = CacheBuilder
                .newBuilder()
                .maximumSize(usersCacheSize)
                .expireAfterAccess(Duration.ofMinutes(usersCacheExpiryLengthMinutes))
                .build();

        resultsWithSpecifiedSupervisor = CacheBuilder
                .newBuilder()
                .maximumSize(supervisedUsersCacheSize)
                .expireAfterAccess(Duration.ofMinutes(supervisedUsersCacheExpiryLengthMinutes))
                .build();

        // A size of one suffices because only the OPERATORS_KEY entry is stored here.
        resultsForOperator = CacheBuilder
                .newBuilder()
                .maximumSize(1)
                .expireAfterAccess(Duration.ofMinutes(operatorUsersCacheExpiryLengthMinutes)).build();

        // Keys are user type names or the empty string for a null type; with a size of two, a
        // third distinct key evicts an older entry.
        resultsForAll = CacheBuilder
                .newBuilder()
                .maximumSize(2)
                .expireAfterAccess(Duration.ofMinutes(allUsersCacheExpiryLengthMinutes))
                .build();
    }


    void invalidate() {
        resultsWithoutSupervisor.invalidateAll();
        resultsWithSpecifiedSupervisor.invalidateAll();
        resultsForOperator.invalidateAll();
        resultsForAll.invalidateAll();
    }

    List<UserNameAdto> get(QueryBasedIndex query, Callable<List<UserNameAdto>> refreshMethod) {
        try {
            // The loader runs only on a miss, and concurrent callers for the same key wait on one
            // load instead of each calling it.
            return query.supervisorQuery
                    ? resultsWithSpecifiedSupervisor.get(query, refreshMethod)
                    : resultsWithoutSupervisor.get(query, refreshMethod);

        } catch (Exception e) {
            // Guava does not store a failed load, so this empty list is not cached and the next
            // call retries the loader.
            LOG.warn("Exception getting user or groups value: %s", e.toString());
            return Collections.emptyList();
        }
    }

    List<UserNameAdto> getOperators(Callable<List<UserNameAdto>> refreshMethod) {
        try {
            return resultsForOperator.get(OPERATORS_KEY, refreshMethod);
        } catch (Exception e) {
            LOG.warn("Exception getting user or groups value: %s", e.toString());
            return Collections.emptyList();
        }
    }

    public List<UserNameAdto> getAll(PssUserOrGroup.PssUserType requestedUserType,
            Callable<List<UserNameAdto>> refreshMethod) {
        try {
            String key = requestedUserType == null ? "" : requestedUserType.name();
            return resultsForAll.get(key, refreshMethod);
        } catch (Exception e) {
            LOG.warn("Exception getting user or groups value: %s", e.toString());
            return Collections.emptyList();
        }
    }

    /**
     * Cache key for one query's parameters; fields are final and equality is by value, so equal
     * parameter sets reach the same entry.
     */
    static final class QueryBasedIndex {
        private final PssUserOrGroup.PssUserType type;
        private final boolean includeDeleted;
        private final boolean supervisorQuery;
        private final long supervisedByUserId;
        private final String permissions;

        static QueryBasedIndex formKeyObjectForQueryParams(
                PssUserOrGroup.PssUserType type,
                boolean includeDeleted,
                Long supervisedByUserId,
                PssPermission... permissions
        ) {
            // A null supervisedByUserId gives supervisorQuery false and id -1, which get sends to
            // the unsupervised cache.
            return new QueryBasedIndex(
                    type,
                    includeDeleted,
                    Optional.ofNullable(supervisedByUserId),
                    permissionsString(permissions));
        }

        private QueryBasedIndex(
                PssUserOrGroup.PssUserType type,
                boolean includeDeleted,
                Optional<Long> supervisorId,
                String permissions
        ) {
            this.type = type;
            this.includeDeleted = includeDeleted;
            this.supervisorQuery = supervisorId.isPresent();
            this.supervisedByUserId = supervisorId.orElse(-1L);
            this.permissions = permissions;
        }

        /**
         * Sorting by enum order, dropping repeats and joining ordinals makes the key ignore
         * argument order and duplicates: if A has ordinal 0 and B ordinal 3, both (B, A) and (A,
         * B, A) give "0,3"; no permissions give an empty string.
         */
        private static String permissionsString(PssPermission... permissions) {
            return Arrays.stream(permissions)
                    .sorted()
                    .distinct()
                    .map(pssPermission -> Integer.toString(pssPermission.ordinal()))
                    .collect(Collectors.joining(","));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            QueryBasedIndex that = (QueryBasedIndex) o;
            // supervisorQuery is left out of equality and hashing; get uses it only to choose
            // which cache to look in.
            return includeDeleted == that.includeDeleted
                    && supervisedByUserId == that.supervisedByUserId
                    && type == that.type
                    && StringUtil.areEqual(permissions, that.permissions);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields equals compares, so equal keys always share a hash.
            return Objects.hash(type, includeDeleted, supervisedByUserId, permissions);
        }
    }
}
