package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssRole;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Who is asking, for permission checks: either the roles a user holds (their permissions are looked
 * up by RoleLogic) or, for API keys, an explicit permission set. Immutable.
 */
public final class PssSubject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** No roles and no permissions. */
    public static final PssSubject EMPTY = new PssSubject(Collections.emptySet(), false, null);

    /** An administrator without roles of its own, used for the server's own requests. */
    public static final PssSubject ADMIN_USER = new PssSubject(Collections.emptySet(), true, null);

    private final Set<Long> roleIds;

    private final boolean admin;

    /** Null for a subject built from roles. */
    private final Set<PssPermission> permissions;

    private PssSubject(Set<Long> roleIds, boolean admin, Set<PssPermission> permissions) {
        this.roleIds = Collections.unmodifiableSet(roleIds);
        this.admin = admin;
        this.permissions = permissions == null ? null : Collections.unmodifiableSet(permissions);
    }

    /**
     * The subject of a holder of the given roles; it is an administrator if any role is.
     */
    public static PssSubject fromRoles(Collection<PssRole> roles) {
        if (roles == null || roles.isEmpty()) {
            return EMPTY;
        }
        Set<Long> ids = new LinkedHashSet<>();
        boolean admin = false;
        for (PssRole role : roles) {
            ids.add(role.getId());
            admin |= role.isAdmin();
        }
        return new PssSubject(ids, admin, null);
    }

    /**
     * The subject of an API key with its own permission set.
     */
    public static PssSubject fromApiKeyPermissions(Collection<PssPermission> permissions, boolean admin) {
        Set<PssPermission> perms = EnumSet.noneOf(PssPermission.class);
        if (permissions != null) {
            perms.addAll(permissions);
        }
        return new PssSubject(Collections.emptySet(), admin, perms);
    }

    public Set<Long> getRoleIds() {
        return roleIds;
    }

    public boolean isAdmin() {
        return admin;
    }

    /** The explicit permissions of an API key subject; null for a subject built from roles. */
    public Set<PssPermission> getPermissions() {
        return permissions;
    }

    public boolean hasExplicitPermissions() {
        return permissions != null;
    }

    @Override
    public String toString() {
        return "PssSubject[roles=" + roleIds + (admin ? ", admin" : "") + (permissions != null ? ", permissions=" + permissions : "") + "]";
    }
}
