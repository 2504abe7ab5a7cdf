package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A user logged in through a visit: the user, the roles in effect (roles that require elevation
 * only after the user elevated), and the users it supervises through itself or its groups. The
 * derived data is read again when users or roles change.
 */
public class PssLoggedInUser {

    private final Logic logic;

    private PssUserOrGroup pssUser;

    private final boolean manualElevation;

    private volatile PssSubject subject;

    private volatile PssRole elevatedRole;

    private volatile boolean requiresElevation;

    private volatile int lowestAssignableRoleTier;

    private volatile Set<Long> supervisedIds = Set.of();

    private volatile List<PssRole> rolesRequiringElevation = List.of();

    private volatile Set<PssUserOrGroup> incidentShares = Set.of();

    /**
     * @param manualElevation true if the user elevated, so the roles requiring elevation apply
     */
    public PssLoggedInUser(Logic logic, PssUserOrGroup pssUser, boolean manualElevation) {
        this.logic = logic;
        this.pssUser = pssUser;
        this.manualElevation = manualElevation;
        refresh();
    }

    private void refresh() {
        Collection<PssRole> roles = logic.userAndGroupLogic().getRolesForUser(pssUser);
        List<PssRole> active = new ArrayList<>();
        PssRole elevated = null;
        boolean hasNormalRole = false;
        List<PssRole> elevationRoles = new ArrayList<>();
        for (PssRole role : roles) {
            if (role.getRequiresElevation()) {
                elevationRoles.add(role);
                if (manualElevation) {
                    active.add(role);
                    if (elevated == null) {
                        elevated = role;
                    }
                }
            } else {
                hasNormalRole = true;
                active.add(role);
            }
        }
        rolesRequiringElevation = elevationRoles;
        subject = pssUser.isEnabled() ? PssSubject.fromRoles(active) : PssSubject.EMPTY;
        elevatedRole = elevated;
        requiresElevation = !manualElevation && !hasNormalRole && !roles.isEmpty();
        int lowest = PssRole.MAX_ASSIGNMENT_TIER;
        for (PssRole role : active) {
            lowest = Math.min(lowest, role.getRoleAssignmentTier());
        }
        lowestAssignableRoleTier = lowest;
        Set<Long> supervised = new HashSet<>();
        Set<PssUserOrGroup> shares = new HashSet<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Set<Long> principalIds = new HashSet<>(ctxt.db.pssUsersAndGroups.getPrincipalIds(pssUser.getId()));
            principalIds.add(pssUser.getId());
            for (Long principalId : principalIds) {
                PssUserOrGroup principal = ctxt.db.pssUsersAndGroups.get(principalId);
                if (principal != null) {
                    for (PssUserOrGroup s : principal.getSupervisedUsers()) {
                        supervised.add(s.getId());
                    }
                    shares.addAll(principal.getAutoShareWithUsers());
                }
            }
        }
        supervisedIds = supervised;
        incidentShares = shares;
    }

    /** Reads the user's roles and relations again after users or roles changed. */
    public void configChange(ConfigChangeInfo changes) {
        if (changes.usersUpdated || changes.rolesUpdated) {
            if (changes.updatedUserOrGroupMap != null) {
                ConfigChangeInfo.UserChangeInfo info = changes.updatedUserOrGroupMap.get(pssUser.getId());
                if (info != null && info.ug != null) {
                    pssUser = info.ug;
                }
            }
            refresh();
        }
    }

    public PssUserOrGroup getPssUser() {
        return pssUser;
    }

    public Long getId() {
        return pssUser.getId();
    }

    public String getUsername() {
        return pssUser.getUsername();
    }

    public String getDisplayName() {
        return pssUser.getDisplayName();
    }

    public PssSubject getSubject() {
        return subject;
    }

    /** The role the user elevated to, or null. */
    public PssRole getElevatedRole() {
        return elevatedRole;
    }

    /** The user's roles that apply only after elevation. */
    public List<PssRole> getRolesRequiringElevation() {
        return rolesRequiringElevation;
    }

    /** The users and groups that new incidents of this user (or its groups) are shared with. */
    public Set<PssUserOrGroup> getIncidentShares() {
        return incidentShares;
    }

    /** True if all the user's roles require elevation and the user has not elevated. */
    public boolean requiresElevation() {
        return requiresElevation;
    }

    public int getLowestAssignableRoleTier() {
        return lowestAssignableRoleTier;
    }

    /**
     * True if the other user or group is this user or one of its groups (directly or through other
     * groups).
     */
    public boolean principalMatches(PssUserOrGroup other) {
        return other != null && other.getId() != null && logic.userRelationsLogic().hasPrincipal(pssUser.getId(), other.getId());
    }

    /** True if this user is the group or belongs to it. */
    public boolean isInGroup(PssUserOrGroup group) {
        return principalMatches(group);
    }

    public boolean hasSupervisees() {
        return !supervisedIds.isEmpty();
    }

    /**
     * True if the user, or one of its groups, is supervised by this user or one of its groups.
     */
    public boolean supervises(PssUserOrGroup user) {
        if (user == null || user.getId() == null || supervisedIds.isEmpty()) {
            return false;
        }
        for (Long id : supervisedIds) {
            if (logic.userRelationsLogic().hasPrincipal(user.getId(), id)) {
                return true;
            }
        }
        return false;
    }
}
