/*
 * Manages users and groups in the database: lookups by name, email, authentication ID and id,
 * cached lists filtered by type, role permissions and supervisor, and saves, renames, deletions
 * and password changes that write audit entries. Each method opens its own thread context,
 * read-only for queries; writes register onCommit callbacks, so listeners hear of a change only
 * once it is committed. initialise registers the object for configuration-change events, which
 * clear the list cache after user or role updates and, when lookahead is enabled, ask the
 * per-operator-type search indexes to rebuild. shutdown undoes that registration and stops the
 * builders. The class also creates built-in operator accounts on the database core and merges
 * officer preferences, both local and replicated.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.PasswordChecker;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.webserver.api.PssUsersResource;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.hibernate.Hibernate;

/**
 * Registered as a configuration-change listener in initialise and removed in shutdown;
 * configurationChanged keeps the cache and search indexes in step with committed user and role
 * updates.
 */
public class UserAndGroupLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {
    private static final Log LOG = Log.makeLog();

    /**
     * Told when a user is saved and when a password changes, after the matching commit; exposed
     * through getPasswordChecker.
     */
    private final PasswordChecker passwordChecker = new PasswordChecker();
    /**
     * Sized and timed from six init settings: cache sizes for all lists and for supervised lists,
     * plus expiry minutes for general, supervised, operator and all-user lists.
     */
    private final UsersAndGroupsGetCache usersAndGroupsGetCache;
    /**
     * One index per operator type, each replaced whole by its builder's callback; a type with no
     * entry yet gives an empty lookahead result.
     */
    private final Map<PssUsersResource.OperatorType, UserSearchIndex> userSearchIndexes = new EnumMap<>(PssUsersResource.OperatorType.class);
    /**
     * Filled in initialise only when lookahead is enabled, with one builder per operator type.
     */
    private final List<UserSearchIndexBuilder> userSearchIndexBuilders = new ArrayList<>();
    /**
     * Both lookahead settings are read once at construction, so later setting changes do not
     * affect this instance.
     */
    private final boolean operatorNamesLookaheadEnabled;
    private final int operatorNamesLookaheadMaxPerQuery;

    public UserAndGroupLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
        InitSettings initSettings = logic.getInitSettings();
        usersAndGroupsGetCache = new UsersAndGroupsGetCache(
                initSettings.getUsersCacheSize(),
                initSettings.getSupervisedUsersCacheSize(),
                initSettings.getUsersCacheExpiryLengthMinutes(),
                initSettings.getSupervisedUsersCacheExpiryLengthMinutes(),
                initSettings.getOperatorUsersCacheExpiryLengthMinutes(),
                initSettings.getAllUsersCacheExpiryLengthMinutes());
        this.operatorNamesLookaheadEnabled = initSettings.getOperatorNamesLookaheadEnabled();
        this.operatorNamesLookaheadMaxPerQuery = initSettings.getOperatorNamesLookaheadMaxPerQuery();
    }

    public void initialise() {
        // Built-in device operator accounts are created only on the node that is the database
        // core.
        if (logic.gridLogic().isDbCore()) {
            initialiseDeviceOperators();
        }
        // Registered before the lookahead check so that cache invalidation still works when
        // lookahead is disabled.
        listeners.addServerListener(this);

        if (!operatorNamesLookaheadEnabled) return;

        for (PssUsersResource.OperatorType type : PssUsersResource.OperatorType.values()) {
            // Each operator type gets its own builder. Its callback replaces that type's index in
            // the map as a whole. The builder waits 1 minute after a request, and at most 5 minutes
            // after the first pending one, before it rebuilds.
            UserSearchIndexBuilder builder = new UserSearchIndexBuilder(
                    1L, TimeUnit.MINUTES, 5L, TimeUnit.MINUTES,
                    () -> this.userSearchIndexes.put(type, createUserSearchIndex(type)));
            // The builder is kept so that configurationChanged and shutdown can reach it.
            this.userSearchIndexBuilders.add(builder);
            // Builds the first index at startup instead of waiting for the first configuration
            // change.
            builder.buildNow();
        }
    }

    public void shutdown() {
        listeners.removeServerListener(this);
        // Builders exist only when lookahead is enabled, so there is nothing to stop otherwise.
        if (!operatorNamesLookaheadEnabled) return;

        this.userSearchIndexBuilders.forEach(UserSearchIndexBuilder::shutdown);
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Role changes count too, because permission filters are resolved to role IDs when a list
        // is queried. This runs before the rebuild requests below, so a later rebuild reads fresh
        // lists and not cached ones.
        if (changes.usersUpdated || changes.rolesUpdated) {
            this.usersAndGroupsGetCache.invalidate();
        }
        if (operatorNamesLookaheadEnabled) {
            // Every configuration change, of any kind, requests a rebuild for all types; the
            // builder's delay merges bursts of requests into one rebuild.
            this.userSearchIndexBuilders.forEach(UserSearchIndexBuilder::requestRebuild);
        }
    }

    /**
     * Returns at most operatorNamesLookaheadMaxPerQuery matches, or an empty list when lookahead
     * is off, the text is empty or the type's index is not built yet.
     */
    public List<UserNameAdto> getOperatorByLookahead(String text, PssUsersResource.OperatorType operatorType) {
        if (!operatorNamesLookaheadEnabled) return List.of();
        if (StringUtil.isEmpty(text)) return List.of();

        UserSearchIndex index = this.userSearchIndexes.get(operatorType);
        if (index == null) return List.of();
        return index.search(text, operatorNamesLookaheadMaxPerQuery);
    }

    /**
     * Indexes non-deleted users that hold VEHICLE_OPERATE for the VEHICLE type and
     * RECORDER_OPERATE for any other type. The list comes through the cache, and the per-prefix
     * limit is read from the current init settings.
     */
    private UserSearchIndex createUserSearchIndex(PssUsersResource.OperatorType type) {
        return UserSearchIndex.create(
                getUsersOrGroupsWithPermissions(
                        PssUserOrGroup.PssUserType.USER, false, null,
                        type == PssUsersResource.OperatorType.VEHICLE
                                ? PssPermission.VEHICLE_OPERATE
                                : PssPermission.RECORDER_OPERATE
                ),
                logic.getInitSettings().getOperatorNamesLookaheadMaxPerPrefix(),
                type.name()
        );
    }

    /**
     * Deleted users are excluded.
     */
    public PssUserOrGroup findPssUser(String username) {
        return findPssUser(username, false);
    }

    public PssUserOrGroup findPssUser(String username, boolean includeDeleted) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsers.findUserByName(username, includeDeleted);
        }
    }

    public List<PssUserOrGroup> findPssUsersByEmail(String emailAddress, boolean includeDeleted) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsers.findUsersByEmail(emailAddress, includeDeleted, true);
        }
    }

    /**
     * Only rows of GROUP type match the name.
     */
    public PssUserOrGroup findPssGroup(String name, boolean includeDeleted) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsersAndGroups.findByName(name, PssUserOrGroup.PssUserType.GROUP, includeDeleted);
        }
    }

    /**
     * The cache key is built from every query parameter, including the permissions. On a miss the
     * cache runs the callable, which performs the query.
     */
    public List<UserNameAdto> getUsersOrGroupsWithPermissions(PssUserOrGroup.PssUserType type, boolean includeDeleted, Long supervisedByUserId, PssPermission... permissions) {
        UsersAndGroupsGetCache.QueryBasedIndex query = UsersAndGroupsGetCache.QueryBasedIndex.formKeyObjectForQueryParams(type, includeDeleted, supervisedByUserId, permissions);
        Callable<List<UserNameAdto>> processIntoList = getProcessToListMethod(type, includeDeleted, supervisedByUserId, permissions);
        return this.usersAndGroupsGetCache.get(query, processIntoList);
    }

    public List<UserNameAdto> getOperators() {
        // Same query as the recorder search index, but cached in the cache's separate operator
        // slot.
        Callable<List<UserNameAdto>> processIntoList = getProcessToListMethod(PssUserOrGroup.PssUserType.USER, false, null, PssPermission.RECORDER_OPERATE);
        return this.usersAndGroupsGetCache.getOperators(processIntoList);
    }

    public List<UserNameAdto> getAllUsers(PssUserOrGroup.PssUserType requestedUserType) {
        // No permissions are given, and deleted and disabled entries are excluded.
        Callable<List<UserNameAdto>> processIntoList = getProcessToListMethod(requestedUserType, false, null);
        return this.usersAndGroupsGetCache.getAll(requestedUserType, processIntoList);
    }

    /**
     * The query is deferred: it runs only when the cache calls the callable, and each call fills a
     * new list, converting each row as it is streamed.
     */
    private Callable<List<UserNameAdto>> getProcessToListMethod(PssUserOrGroup.PssUserType type, boolean includeDeleted, Long supervisedById, PssPermission... permissions) {
        return () -> {
            LinkedList<UserNameAdto> result = new LinkedList<>();
            QueryResultProcessor<PssUserOrGroup> gatherToList = group -> result.add(UserNameAdto.convert(group));
            processAllUsersAndGroups(gatherToList, type, includeDeleted, supervisedById, permissions);
            return result;
        };
    }

    private void processAllUsersAndGroups(QueryResultProcessor<PssUserOrGroup> processor, PssUserOrGroup.PssUserType type, boolean includeDeleted, Long supervisedByUserId, PssPermission... permissions) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Streams matching rows to the processor while the read-only context is still open.
            ctxt.db.pssUsersAndGroups.processWithMinimalJoins(withFilter(type, includeDeleted, supervisedByUserId, permissions), processor);
        }
    }

    /**
     * Sets the given state on every non-deleted, non-disabled user whose state differs from it.
     * The changes are made on the loaded entities and saved by the commit.
     */
    public void updateAllUsersEnrolmentStates(AnalyticsEnrolmentState analyticsEnrolmentState) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Example: with states A, B and X and a target of X, the filter keeps A and B, so
            // users already in X are not loaded.
            List<AnalyticsEnrolmentState> analyticsEnrolmentStates = Arrays.stream(AnalyticsEnrolmentState.values())
                    .filter(s -> s != analyticsEnrolmentState).toList();

            PssUserOrGroupDao.UserFilter userFilter =
                    withFilter(PssUserOrGroup.PssUserType.USER, false, null, new PssPermission[0])
                            .analyticsEnrolmentStates(analyticsEnrolmentStates);

            ctxt.db.pssUsersAndGroups.processWithMinimalJoins(userFilter, (QueryResultProcessor<PssUserOrGroup>) pssUser -> {
                pssUser.setAnalyticsEnrolmentState(analyticsEnrolmentState);
            });

            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.usersUpdated = true;
            // The updated users are not listed individually; the map is left empty
            changes.updatedUserOrGroupMap = new HashMap<>();
            // The event fires only after the commit succeeds, so listeners never see uncommitted
            // states.
            ctxt.onCommit(() -> listeners.fireConfigurationChanged(changes, true));
            ctxt.commit();
        }
    }

    public PssUserOrGroup findPssUserByAuthenticationId(String authenticationId, boolean includeDeleted, boolean includeDisabled) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsers.findUserByAuthenticationId(authenticationId, includeDeleted, includeDisabled);
        }
    }

    /**
     * Counts only non-deleted, non-disabled users whose roles grant the given permissions.
     */
    public int countUsersWithPermissions(PssPermission... permissions) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsersAndGroups.count(withFilter(PssUserOrGroup.PssUserType.USER, false, null, permissions));
        }
    }

    /**
     * The includeDeleted flag controls inclusion of both deleted and disabled entries. Permissions
     * are turned into the role IDs that grant them, through the role logic.
     */
    private PssUserOrGroupDao.UserFilter withFilter(PssUserOrGroup.PssUserType type, boolean includeDeleted, Long supervisedByUserId, PssPermission[] permissions) {
        return new PssUserOrGroupDao.UserFilter()
                .type(type)
                .includeDeleted(includeDeleted)
                .includeDisabled(includeDeleted)
                .roleIds(logic.roleLogic().findRoleIdsWithPermissions(permissions))
                .supervisedBy(supervisedByUserId);
    }

    public Collection<PssRole> getRolesForUser(PssUserOrGroup user) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssRoles.findForUserOrGroup(user);
        }
    }

    public PssSubject getSubject(PssUserOrGroup user) {
        // Null or disabled users get PssSubject.EMPTY without a database query.
        if (user != null && user.isEnabled()) {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                return PssSubject.fromRoles(ctxt.db.pssRoles.findForUserOrGroup(user));
            }
        }

        return PssSubject.EMPTY;
    }

    /**
     * Admin status comes from the roles, so a disabled user is never reported as admin.
     */
    public boolean isAdmin(PssUserOrGroup user) {
        return getSubject(user).isAdmin();
    }

    public boolean isLockable(PssUserOrGroup user) {
        // Admin account cannot be locked
        return !isAdmin(user);
    }

    public String getDeviceOperatorDescription(PssUserOrGroup operator) {
        // A null operator gives null.
        if (operator == null) {
            return null;
        }

        if (Hibernate.isInitialized(operator)) {
            // No need for lazy loading a user
            return operator.toString();
        }

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // The proxy is not loaded, so the row is fetched by id; a row that no longer exists
            // gives null.
            PssUserOrGroup op = ctxt.db.pssUsersAndGroups.getById(operator.getId(), true);
            if (op == null) {
                return null;
            }

            return op.toString();
        }
    }

    public PssUserOrGroup getPssUser(long id) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssUsersAndGroups.getById(id, true);
        }
    }

    /**
     * Used by updatePssUserOrGroup to rename accounts before the updated user is saved.
     */
    public static class RenamedUserDetails {
        public String deletedUsername; // may be null
        public String previousUsername; // may be null
    }

    public void updatePssUserOrGroup(PssUserOrGroup ug, AuditSession auditSession) {
        // Saves with no rename and marks the change as not automatic.
        updatePssUserOrGroup(ug, auditSession, null, false);
    }

    /**
     * A new entity is saved and audited as a creation. An existing one is compared with its stored
     * copy, then updated and audited as a deletion, a reinstatement or a field change. In every
     * case a single UserChangeInfo is published after commit, and the password checker is told
     * once the context is closed.
     */
    public void updatePssUserOrGroup(PssUserOrGroup ug, AuditSession auditSession, RenamedUserDetails renamedUserDetails, boolean autoUpdated) {
        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
            boolean isNew = false;
            boolean userGroupsChanged = false;
            boolean wifiNetworksChanged = false;
            boolean rolesChanged = false;
            boolean deleted = false;

            // A transient entity has never been saved, so it is inserted.
            if (ug.isTransient()) {
                isNew = true;
                ctxt.db.pssUsersAndGroups.save(ug);
                getLogic().auditLogic().auditDifference(null, ug, auditSession,
                        ug.eventTypeAdd(), UiBundle.Key.AuditCreateNewUserOrGroup, ug.eventEntityName());
            } else {
                // Renames run before the stored copy is loaded, so a name freed by the first
                // rename can be taken by this user.
                if (renamedUserDetails != null) {
                    // Give the user currently holding the name a generated one
                    if (renamedUserDetails.deletedUsername != null) {
                        renameUserAndAuditUser(auditSession, ctxt, renamedUserDetails.deletedUsername, null);
                    }
                    // Move the audit users of the previous name over to the new name
                    if (renamedUserDetails.previousUsername != null) {
                        renameUserAndAuditUser(auditSession, ctxt, renamedUserDetails.previousUsername, ug.getUsername());
                    }
                }

                // The stored state is loaded and fully initialised before ug is attached, so the
                // comparisons below read database values.
                PssUserOrGroup oldUg = ctxt.db.pssUsersAndGroups.initialize(ctxt.db.pssUsersAndGroups.get(ug));
                // True only on the transition. Example: stored not deleted and incoming deleted
                // gives deleted=true, while an already deleted user gives false, so no second
                // delete audit is written.
                deleted = !oldUg.isDeleted() && ug.isDeleted();
                boolean reinstated = oldUg.isDeleted() && !ug.isDeleted();

                // Runs for both newly deleted and already deleted entries, so a deleted row keeps
                // no memberships or authentication ID.
                if (ug.isDeleted()) {
                    // Wipe out many-to-many members
                    ug.setUserGroups(new HashSet<>());
                    ug.setSupervisedUsers(new HashSet<>());
                    ug.setAutoShareWithUsers(new HashSet<>());
                    // Blank the authentication ID of a deleted user
                    ug.setAuthenticationId(null);
                    ug.setUserProperty(null);
                }

                // A collection that was never loaded counts as unchanged, so not touching a lazy
                // collection is not reported as a change.
                userGroupsChanged = Hibernate.isInitialized(ug.getUserGroups()) && !ObjectUtil.areEqual(oldUg.getUserGroups(), ug.getUserGroups());
                wifiNetworksChanged = Hibernate.isInitialized(ug.getWifiNetworks()) && !ObjectUtil.areEqual(oldUg.getWifiNetworks(), ug.getWifiNetworks());
                rolesChanged = Hibernate.isInitialized(ug.getRoles()) && !ObjectUtil.areEqual(oldUg.getRoles(), ug.getRoles());
                // A null value means no field differs, and then no update audit is written below.
                String changes = oldUg.getChanges(ug);

                // Evict all users from the session before reattaching the updated one
                ctxt.db.pssUsersAndGroups.evictAll();
                ctxt.db.pssUsersAndGroups.update(ug);

                if (deleted) {
                    // Remove the members of a deleted group from it
                    if (ug.isGroup()) {
                        // Members are found after the update, and each member's group set loses
                        // the deleted group.
                        List<PssUserOrGroup> groupMembers = ctxt.db.pssUsersAndGroups.findImmediateGroupMembers(ug.getId());
                        groupMembers.forEach(member -> {
                            member.getUserGroups().remove(ug);
                            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(member, null);
                            AuditTemplateType auditTemplateType = ug.isGroup()
                                    ? AuditTemplateType.PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_GROUP
                                    : AuditTemplateType.PSS_USER_UPDATE_REMOVED_FROM_DELETED_GROUP;
                            logic.auditLogic().logAudit(
                                    AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(auditUser),
                                    auditTemplateType, member.eventEntityName(), ug.eventEntityName());
                        });
                    }
                    // The delete audit is written for users and groups alike, after any
                    // member-removal audits.
                    AuditTemplateType auditTemplateType = ug.isGroup()
                            ? AuditTemplateType.PSS_USER_GROUP_DELETE
                            : AuditTemplateType.PSS_USER_DELETE;
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                                    .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(ug, null)),
                            auditTemplateType, ug.eventEntityName());
                } else if (reinstated) {
                    // A reinstated entry is reported to listeners as new.
                    isNew = true;
                    getLogic().auditLogic().auditDifference(oldUg, ug, auditSession,
                            ug.eventTypeAdd(), UiBundle.Key.AuditReinstateUserOrGroup, ug.eventEntityName());
                } else if (changes != null) {
                    // Automatic updates are marked by adding " auto" to the audit parameters.
                    getLogic().auditLogic().auditDifference(oldUg, ug, auditSession,
                            ug.eventTypeUpdate(), UiBundle.Key.AuditUpdateUserOrGroup, ug.eventEntityName(), autoUpdated ? " auto" : "");
                }

                // Relations are removed with the stored copy after the audits. Reinstated users
                // get their stats cleared, and other saved users get their failed-login count
                // reset, which depends on the unlock flag.
                if (deleted) {
                    ctxt.db.pssUsersAndGroups.removeRelationsForDeletedUserOrGroup(oldUg);
                } else if (ug.isUser()) {
                    if (reinstated) {
                        ctxt.db.pssUserStats.clearUserStats(ug);
                    } else {
                        ctxt.db.pssUserStats.resetSequentialFailedLogin(ug, ug.getUnlockAccountFlag());
                    }
                }
            }

            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.usersUpdated = true;
            ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
            uci.ug = ug;
            uci.isNew = isNew;
            // A deleted group also reports changed groups, because its members were taken out of
            // it above.
            uci.groupsChanged = userGroupsChanged || (ug.isGroup() && deleted);
            uci.wifiNetworksChanged = wifiNetworksChanged;
            uci.rolesChanged = rolesChanged;
            changes.updatedUserOrGroupMap = new HashMap<>();
            changes.updatedUserOrGroupMap.put(ug.getId(), uci);

            // Listeners learn the version reached by this save.
            changes.newMaxUserDbVersion = ug.getVersion();
            ctxt.onCommit(() -> listeners.fireConfigurationChanged(changes, true));

            ctxt.commit();
        }

        // Runs after the context is closed, so the checker sees the committed user.
        if (ug.isUser()) {
            passwordChecker.userSaved(ug);
        }
    }

    /**
     * With newUsername null, the account holding oldUsername gets a generated "user." name of 10
     * signature characters, its audit users are renamed, and a username audit is written. With a
     * non-null name only the audit users move, and the account is left unchanged.
     */
    void renameUserAndAuditUser(AuditSession auditSession, PssHibernateThreadContext ctxt, String oldUsername, String newUsername) {
        boolean updateAndLog = false;

        if (newUsername == null) {
            updateAndLog = true;
            newUsername = "user." + StringUtil.generateSignature(10);
        }

        // Deleted accounts are searched too. A missing name throws, which aborts the update that
        // called this method.
        PssUserOrGroup ug = ctxt.db.pssUsersAndGroups.findByName(oldUsername, true);

        if (ug == null) {
            LOG.error("Failed to update because user name was not found : %s", oldUsername);
            throw new IllegalStateException("Old username not found");
        }

        // Effectively final copy so that the lambda below can use it.
        String finalNewUsername = newUsername;

        // The DAO results are filtered again by a case-insensitive match on the exact name.
        ctxt.db.auditUsers.findByUsername(ug.getUsername()).stream()
                .filter(u -> StringUtil.areEqualIgnoringCase(ug.getUsername(), u.getUserName()))
                .forEach(auditUser -> auditUser.setUserName(finalNewUsername));

        if (updateAndLog) {
            StringWriter s = new StringWriter();

            // If building the JSON fails, the error is logged and the audit is written with
            // whatever text was produced.
            try (JsonWriter writer = new JsonWriter(s)) {
                writer.beginObject();
                JsonUtil.writeDifference("username", newUsername, oldUsername, writer);
                writer.endObject();
            } catch (IOException e) {
                LOG.info("Error building audit json");
            }

            // A transient user is built only so that an audit user exists under the new name.
            PssUserOrGroup newUg = PssUserOrGroup.user(Credentials.forAppUser(newUsername), "");
            AuditTemplateType auditTemplateType = ug.isGroup()
                    ? AuditTemplateType.PSS_USER_GROUP_UPDATE_USERNAME
                    : AuditTemplateType.PSS_USER_UPDATE_USERNAME;
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                            .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(newUg, null)),
                    auditTemplateType, ug.eventEntityName(), s.toString());

            // The entity is renamed last, after the audit has recorded the old name.
            ug.updateUsername(newUsername);
        }
    }

    /**
     * Replicated users on a server connected to the central VDS follow the first branch: their
     * failed-login count is reset, they are evicted, an audit is written and committed, and the
     * new hash is sent to the central system. That branch returns the remote result before the
     * onCommit callback below is registered, so it fires no configuration event. Other users are
     * updated locally and the method returns true after commit.
     */
    public boolean changePssUserPassword(PssUserOrGroup user, String newPasswordHash, boolean tempPassword, AuditSession auditSession) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // Captured before the update so that the password checker can compare the old and new
            // hashes.
            String oldPasswordHash = user.getPasswordHash();
            user.update(
                    null, // username
                    newPasswordHash, true, // passwordHash
                    null, // mail
                    null, // group
                    null, // accountType
                    null, // authenticationId
                    tempPassword, // temporary password
                    null, // firstName
                    null, // surname
                    null, // aliases
                    null, // roleIds
                    null, // an enabled/disabled flag
                    null, // deleted flag
                    null // profile image
            );

            // The decision depends on the user's origin flag and the VDS connection setting.
            if (shouldUpdatePasswordInCentralSystem(user)) {
                ctxt.db.pssUserStats.resetSequentialFailedLogin(user, true);
                ctxt.db.pssUsers.evict(user);
                AuditUser affectedUser = ctxt.db.auditUsers.findOrCreate(user, null);
                AuditTemplateType auditTemplateType = user.isGroup()
                        ? AuditTemplateType.PSS_USER_GROUP_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM
                        : AuditTemplateType.PSS_USER_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM;
                getLogic().auditLogic().logAudit(
                        AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(affectedUser),
                        auditTemplateType, user.eventEntityName());
                // Committed before the remote call, so the audit and the stats reset are stored
                // whatever the remote outcome.
                ctxt.commit();

                VdsResponse resp = logic.getVdsClient().changeUserPassword(user.getUsername(), user.getPasswordHash(), user.isTemporaryPassword(), auditSession);

                LOG.info("User %s remote password changed result: %s", user, resp);
                passwordChecker.passwordChanged(user, oldPasswordHash, false);
                return resp.isOk();
            } else {
                ctxt.db.pssUsers.update(user);
                ctxt.db.pssUserStats.resetSequentialFailedLogin(user, true);
                AuditUser affectedUser = ctxt.db.auditUsers.findOrCreate(user, null);
                AuditTemplateType auditTemplateType = user.isGroup()
                        ? AuditTemplateType.PSS_USER_GROUP_PASSWORD_HASH_UPDATED
                        : AuditTemplateType.PSS_USER_PASSWORD_HASH_UPDATED;
                getLogic().auditLogic()
                        .logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(affectedUser),
                                auditTemplateType, user.eventEntityName());
            }

            // Publishing the change and telling the checker wait for the commit below.
            ctxt.onCommit(() -> {
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.usersUpdated = true;
                changes.updatedUserOrGroupMap = new HashMap<>();
                ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
                uci.ug = user;
                changes.updatedUserOrGroupMap.put(user.getId(), uci);
                changes.newMaxUserDbVersion = user.getVersion();
                listeners.fireConfigurationChanged(changes);
                passwordChecker.passwordChanged(user, oldPasswordHash, true);
            });
            ctxt.commit();
            return true;
        }
    }

    public PasswordChecker getPasswordChecker() {
        return passwordChecker;
    }

    /**
     * True only for users with the replicated origin flag when VDS settings say to connect to the
     * server.
     */
    private boolean shouldUpdatePasswordInCentralSystem(PssUserOrGroup user) {
        if (!user.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
            return false;
        }

        VdsSettings vdsSettings = logic.getSettings().vdsSettings();
        return vdsSettings.vdsConnectToServer();
    }

    private void initialiseDeviceOperators() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            // The default operator gets no password; its role is "Device operator".
            createUserIfMissing("Default Operator", "Device operator", false);
            createGroupIfMissing("Vehicle Operator", "Vehicle Operator");
            ctxt.commit();
        }
    }

    /**
     * Deleted accounts are searched too, so a deleted user of that name stops a new one from being
     * created. With addPassword true the username itself becomes the password.
     */
    private void createUserIfMissing(String userName, String roleName, boolean addPassword) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(userName, true);

            if (user == null) {
                char[] passwordChars = addPassword ? userName.toCharArray() : null;
                user = PssUserOrGroup.user(Credentials.forAppUser(userName, passwordChars), "");
                PssRole group = ctxt.db.pssRoles.find(roleName);

                // A missing role only logs a warning, and the user is still saved without it.
                if (group != null) {
                    user.addRole(group);
                } else {
                    LOG.warn("Default role '%s' not found when creating built-in user %s", roleName, userName);
                }

                ctxt.db.pssUsers.save(user);
            }

            ctxt.commit();
        }
    }


    /**
     * Same pattern as createUserIfMissing: a deleted group of that name also stops creation, and a
     * missing role only logs a warning.
     */
    private void createGroupIfMissing(String groupName, String roleName) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            PssUserOrGroup group = ctxt.db.pssUsersAndGroups.findByName(groupName, true);

            if (group == null) {
                group = PssUserOrGroup.group(groupName, "");
                PssRole role = ctxt.db.pssRoles.find(roleName);

                if (role != null) {
                    group.addRole(role);
                } else {
                    LOG.warn("Default role '%s' not found when creating built-in user %s", roleName, groupName);
                }
                ctxt.db.pssUsersAndGroups.save(group);
            }
            ctxt.commit();
        }
    }

    /**
     * Returns the union of the permissions of every role held, with duplicates merged by the set.
     */
    public Collection<?> getPermissionsForUserOrGroup(PssUserOrGroup group) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            Set<PssPermission> perms = new HashSet<>();
            ctxt.db.pssRoles.findForUserOrGroup(group).forEach(r -> {
                perms.addAll(logic.roleLogic().getPermissionsForRole(r));
            });
            return perms;
        }
    }

    /**
     * Fails if a live user has the name or no admin role exists. A deleted user of that name lends
     * its id and version to the new admin.
     */
    public void createAdminUser(AuditSession auditSession, String username, String password) throws Exception {
        PssUserOrGroup user;
        PssRole admin;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            user = ctxt.db.pssUsers.findUserByName(username, true);

            if (user != null && !user.isDeleted()) {
                throw new Exception("User '" + username + "' already exists - user has not been updated");
            }

            admin = ctxt.db.pssRoles.getAdminGroup();

            if (admin == null) {
                throw new Exception("Could not get the admin role. Cannot continue creating an admin user");
            }
        }

        // The username is passed both as the credential name and as the second argument of the
        // user factory.
        Credentials credentials = Credentials.forAppUser(username, password.toCharArray());
        PssUserOrGroup newUser = PssUserOrGroup.user(credentials, username);
        newUser.addRole(admin);

        // Reuse the id and version of a deleted user with the same name
        if (user != null) {
            newUser.copyIdFrom(user);
            newUser.setVersion(user.getVersion());
        }
        // A null audit session falls back to AuditSession.SYSTEM.
        updatePssUserOrGroup(newUser, auditSession != null ? auditSession : AuditSession.SYSTEM);
    }

    /**
     * Fails for a missing or deleted user, or when no role named "Media manager" exists; otherwise
     * it adds the role and saves through updatePssUserOrGroup.
     */
    public void addMediaManagerRole(AuditSession auditSession, String username) throws Exception {
        PssUserOrGroup user;
        PssRole media;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            user = ctxt.db.pssUsers.findUserByName(username, true);

            if (user == null || user.isDeleted()) {
                throw new Exception("User '" + username + "' does not exist - user has not been updated");
            }

            media = ctxt.db.pssRoles.getByName("Media manager");

            if (media == null) {
                throw new Exception("Could not get ' Media manager' role. Cannot continue creating an admin user");
            }
        }
        user.addRole(media);
        updatePssUserOrGroup(user, auditSession != null ? auditSession : AuditSession.SYSTEM);
    }

    public PssUserOrGroup getDefaultOwner() {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // The default owner is found by the username in the settings, deleted accounts
            // included.
            return ctxt.db.pssUsers.findUserByName(logic.getSettings().getDefaultOwnerUsername(), true);
        }
    }

    /**
     * The set merges users reached through several groups into one entry.
     */
    public Set<PssUserOrGroup> flattenUsersAndGroupsToUsers(List<PssUserOrGroup> userOrGroups) {
        HashSet<PssUserOrGroup> users = new HashSet<>();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            flattenUsersAndGroups(ctxt, userOrGroups, users);
        }

        return users;
    }

    private static void flattenUsersAndGroups(PssHibernateThreadContext ctxt, List<PssUserOrGroup> usersAndGroupsInput, Set<PssUserOrGroup> usersOnlyOutput) {
        for (PssUserOrGroup ug : usersAndGroupsInput) {
            flattenGroup(ctxt, ug, usersOnlyOutput);
        }
    }

    public Set<PssUserOrGroup> flattenGroupToUsers(PssUserOrGroup group) {
        HashSet<PssUserOrGroup> users = new HashSet<>();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            flattenGroup(ctxt, group, users);
        }

        return users;
    }

    /**
     * Users are added directly; groups are expanded, depth first, through their immediate members,
     * so nested groups resolve down to users.
     */
    private static void flattenGroup(PssHibernateThreadContext ctxt, PssUserOrGroup group, Set<PssUserOrGroup> usersOnlyOutput) {
        if (group.isUser()) {
            usersOnlyOutput.add(group);
        } else {
            List<PssUserOrGroup> usersInGroup = ctxt.db.pssUsersAndGroups.findImmediateGroupMembers(group.getId());
            flattenUsersAndGroups(ctxt, usersInGroup, usersOnlyOutput);
        }
    }

    // Stores the data for one device type/subtype of the user, keeping the rest
    public void updateOfficerPreferences(PssUserOrGroup user, String deviceType, String deviceSubType, String data) {
        // Only the given device type and subtype entry is replaced; other entries stay as they
        // are.
        LOG.info("Updating officer preferences for '%s', device type %s/%s", user.getUsername(), deviceType, deviceSubType);

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // May return a new transient record, which is saved below.
            OfficerPreferences officerPreferences = ctxt.db.officerPreferences.getLocked(user, true);
            Map<String, Map<String, String>> devicesToData = officerPreferences.getData();
            // Example: data {cam: {a: x}} updated for cam/b with y becomes {cam: {a: x, b: y}}.
            Map<String, String> deviceData = devicesToData.computeIfAbsent(deviceType, s -> new HashMap<>());
            deviceData.put(deviceSubType, data);
            officerPreferences.setEditTimestamp(DateUtil.getInstantMs());
            officerPreferences.setData(devicesToData);

            if (officerPreferences.isTransient()) {
                ctxt.db.officerPreferences.save(officerPreferences);
            }

            // After commit, replication is notified and an officer-preferences change event is
            // fired.
            ctxt.onCommit(() -> {
                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.officerPreferencesUpdated = true;
                logic.fireConfigurationChanged(changes);
            });

            ctxt.commit();
        }
    }

    /**
     * Each incoming record without data, or whose user is missing or deleted, is skipped with a
     * log entry. Otherwise it creates the officer's preferences, or overwrites them when
     * shouldOverwriteOfficerPreferences allows. All records are written in one commit.
     */
    public OfficerPreferencesConsolidationResult consolidateIncomingOfficerPreferences(List<OfficerPreferencesMetadata> incomingMetadataList, boolean fromSite) {
        OfficerPreferencesConsolidationResult result = new OfficerPreferencesConsolidationResult();
        ArrayList<OfficerPreferences> changedPreferences = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            for (OfficerPreferencesMetadata incomingMetadata : incomingMetadataList) {
                if (incomingMetadata.getData() == null) {
                    LOG.warn("Skipping incoming officer preferences with no data for user '%s'", incomingMetadata.getUsername());
                    continue;
                }

                // Only non-deleted user rows match, not groups.
                PssUserOrGroup officer = ctxt.db.pssUsersAndGroups.findByName(incomingMetadata.getUsername(),
                        PssUserOrGroup.PssUserType.USER, false);

                if (officer == null) {
                    LOG.info("Skipping incoming officer preferences replication for missing user '%s'", incomingMetadata.getUsername());
                    continue;
                }

                // Passing false returns null when the officer has no preferences yet.
                OfficerPreferences existingPreferences = ctxt.db.officerPreferences.getLocked(officer, false);

                if (existingPreferences == null) {
                    OfficerPreferences newOfficerPreferences = new OfficerPreferences(officer, incomingMetadata.getData(), incomingMetadata.getEditTimestamp());
                    ctxt.db.officerPreferences.save(newOfficerPreferences);
                    changedPreferences.add(newOfficerPreferences);
                    result.changes = true;
                } else {
                    boolean accept = shouldOverwriteOfficerPreferences(incomingMetadata, existingPreferences, fromSite);
                    if (accept) {
                        existingPreferences.setData(incomingMetadata.getData());
                        existingPreferences.setEditTimestamp(incomingMetadata.getEditTimestamp());
                        changedPreferences.add(existingPreferences);
                        result.changes = true;
                    }
                }
            }

            ctxt.commit();
        }

        return result;
    }

    /**
     * An incoming timestamp wins if the existing one is missing or older; for example existing
     * 10:00 and incoming 10:05 overwrites, while equal times keep the existing record. Incoming
     * data without a timestamp is accepted only when the existing one also has none and it did not
     * come from a site.
     */
    private static boolean shouldOverwriteOfficerPreferences(OfficerPreferencesMetadata incomingMetadata, OfficerPreferences existingPreferences, boolean fromSite) {
        assert existingPreferences != null;
        if (incomingMetadata.getEditTimestamp() != null) {
            return existingPreferences.getEditTimestamp() == null || existingPreferences.getEditTimestamp().isBefore(incomingMetadata.getEditTimestamp());
        } else {
            return existingPreferences.getEditTimestamp() == null && !fromSite;
        }
    }

    /**
     * The changes flag is true when at least one record was created or overwritten.
     */
    public static class OfficerPreferencesConsolidationResult {
        public boolean changes;
    }
}
