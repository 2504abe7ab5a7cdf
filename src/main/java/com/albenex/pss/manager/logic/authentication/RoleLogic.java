/*
 * Keeps an in-memory map from role id to that role's effective permissions and answers permission
 * checks from it. initialise fills the map from the database. updatePssRole saves a role, writes
 * audit entries by comparing the cached permissions and the stored name and description with the
 * changed role, then refreshes the map entry and fires a roles-changed event, which
 * PssLoggedInUser.configChange reacts to. Subjects built from roles are checked only against
 * cached entries, so initialise must run first. API key subjects and the role-less administrator
 * subject are answered without the map.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.Hibernate;

/**
 * Roles and their permissions: answers permission checks for a subject from a cache of each role's
 * effective permissions, and saves role changes with their audit entries. An administrator role has
 * every administrator permission (PssPermission.getAdminPermissions) plus those granted to it.
 */
public class RoleLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    /** Effective permissions by role id. */
    private final Map<Long, Set<PssPermission>> rolePermissions = new ConcurrentHashMap<>();

    public RoleLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Loads the permissions of every role.
     */
    public void initialise() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // Until this loop has filled the map, havePermission returns false for every subject
            // built from roles.
            for (PssRole role : ctxt.db.pssRoles.findAll(false)) {
                rolePermissions.put(role.getId(), computePermissions(role));
            }
        }
        LOG.info("Loaded permissions of %s roles", rolePermissions.size());
    }

    private static Set<PssPermission> computePermissions(PssRole role) {
        // EnumSet keeps the permissions in enum order; the union of admin permissions and granted
        // ones means an admin role cannot lose an admin permission by not listing it.
        Set<PssPermission> perms = EnumSet.noneOf(PssPermission.class);
        if (role.isAdmin()) {
            perms.addAll(PssPermission.getAdminPermissions());
        }
        if (role.getPermissions() != null) {
            perms.addAll(role.getPermissions());
        }
        return Collections.unmodifiableSet(perms);
    }

    /**
     * The effective permissions of the role.
     */
    public Set<PssPermission> getPermissionsForRole(PssRole role) {
        // An unsaved role (null id) or one missing from the cache gets its permissions computed on
        // the spot, and they are not cached.
        Set<PssPermission> perms = role.getId() == null ? null : rolePermissions.get(role.getId());
        return perms != null ? perms : computePermissions(role);
    }

    /**
     * Called after a role's permissions were changed and committed.
     */
    public void rolePermissionsUpdated(PssRole role) {
        // Removing the entry makes havePermission ignore the deleted role's id in any subject that
        // still carries it.
        if (role.isDeleted()) {
            rolePermissions.remove(role.getId());
        } else {
            rolePermissions.put(role.getId(), computePermissions(role));
        }
    }

    public boolean havePermission(PssSubject subject, PssPermission permission) {
        if (subject == null || permission == null) {
            return false;
        }
        // An API key subject ignores roles: it has its own permissions, plus all admin permissions
        // if flagged admin.
        if (subject.hasExplicitPermissions()) {
            return subject.getPermissions().contains(permission)
                    || (subject.isAdmin() && PssPermission.getAdminPermissions().contains(permission));
        }
        // This matches ADMIN_USER, which has no roles to look up.
        if (subject.isAdmin() && subject.getRoleIds().isEmpty()) {
            return PssPermission.getAdminPermissions().contains(permission);
        }
        // A subject with roles 3 and 7, where only 7 is an admin role, passes any admin permission
        // check through role 7's cached entry; a role id with no cache entry grants nothing.
        for (Long id : subject.getRoleIds()) {
            Set<PssPermission> perms = rolePermissions.get(id);
            if (perms != null && perms.contains(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An administrator may give or take away any permission; another subject only those it holds itself.
     */
    public boolean canAssignPermission(PssSubject subject, PssPermission permission) {
        // An admin subject may assign even permissions outside the admin set; a null subject may
        // assign none.
        return (subject != null && subject.isAdmin()) || havePermission(subject, permission);
    }

    public Set<PssPermission> getAssignablePermissions(PssSubject subject) {
        Set<PssPermission> result = EnumSet.noneOf(PssPermission.class);
        for (PssPermission p : PssPermission.getPermissions()) {
            if (canAssignPermission(subject, p)) {
                result.add(p);
            }
        }
        return result;
    }

    /**
     * For each permission in turn, the ids of the roles that have it.
     */
    public List<List<Long>> findRoleIdsWithPermissions(PssPermission... permissions) {
        // Result lists follow the argument order, each sorted by id: arguments (A, B) give [ids
        // having A, ids having B]. Null arguments give an empty list.
        List<List<Long>> result = new ArrayList<>();
        if (permissions == null) {
            return result;
        }
        for (PssPermission permission : permissions) {
            List<Long> ids = new ArrayList<>();
            for (Map.Entry<Long, Set<PssPermission>> e : rolePermissions.entrySet()) {
                if (e.getValue().contains(permission)) {
                    ids.add(e.getKey());
                }
            }
            Collections.sort(ids);
            result.add(ids);
        }
        return result;
    }

    /** The roles that are not deleted. */
    public Collection<PssRole> getPssRoles() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssRoles.getPssRoles();
        }
    }

    /**
     * The role with the id (its default device profiles loaded), or null; a deleted role only if includeDeleted.
     */
    public PssRole getPssRole(long id, boolean includeDeleted) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            if (!includeDeleted) {
                return ctxt.db.pssRoles.getNonDeletedById(id);
            }
            PssRole role = ctxt.db.pssRoles.get(id);
            if (role != null) {
                Hibernate.initialize(role.getDefaultDeviceProfiles());
            }
            return role;
        }
    }

    /**
     * Saves a changed (or deleted) role, audits the change (its name and description) and the permissions added or removed,
     * and tells listeners that roles changed.
     */
    public void updatePssRole(PssRole role, AuditSession auditSession) {
        // Read from the cache before the save: null means the role is new or uncached, so it is
        // audited as added below.
        Set<PssPermission> before = role.getId() == null ? null : rolePermissions.get(role.getId());
        // Loaded in its own read-only context before the write, so the comparison below sees the
        // stored name and description, not the changed ones.
        PssRole stored = role.getId() == null ? null : getPssRole(role.getId(), true);
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (role.isDeleted()) {
                // Done in the same transaction as the save, so both commit together.
                ctxt.db.pssRoles.removeRelationsForDeletedRole(role);
            }
            ctxt.db.pssRoles.save(role);
            ctxt.commit();
        }
        // Auditing starts only after the commit; if the save throws, nothing is audited and the
        // cache is untouched.
        if (role.isDeleted()) {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_DELETE, role.getName());
        } else if (before == null) {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_ADD, role.getName());
        } else {
            List<String> changed = new ArrayList<>();
            if (stored != null && !Objects.equals(stored.getName(), role.getName())) {
                changed.add("name: " + stored.getName() + " -> " + role.getName());
            }
            if (stored != null && !Objects.equals(stored.getDescription(), role.getDescription())) {
                changed.add("description: " + stored.getDescription() + " -> " + role.getDescription());
            }
            if (!changed.isEmpty()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_UPDATE,
                        role.getName(), String.join(", ", changed));
            }
            // Computed from the changed role object, then compared both ways with the cached set
            // so each added and each removed permission gets its own audit entry.
            Set<PssPermission> after = computePermissions(role);
            for (PssPermission p : after) {
                if (!before.contains(p)) {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_ADDED,
                            role.getName(), p.getDescription());
                }
            }
            for (PssPermission p : before) {
                if (!after.contains(p)) {
                    logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_REMOVED,
                            role.getName(), p.getDescription());
                }
            }
        }
        // The cache is refreshed only after the audit has used the old entry as "before".
        rolePermissionsUpdated(role);
        ConfigChangeInfo changes = new ConfigChangeInfo();
        changes.rolesUpdated = true;
        logic.fireConfigurationChanged(changes);
    }
}
