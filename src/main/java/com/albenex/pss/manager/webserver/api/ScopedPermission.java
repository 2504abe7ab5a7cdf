package com.albenex.pss.manager.webserver.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.OwnedItem;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

/**
 * Checks a permission family whose members differ only in scope (FAMILY_ALL, FAMILY_OWNED or
 * FAMILY_OWN, FAMILY_SHARED, FAMILY_SUPERVISED) against the caller's relationship to one item, as
 * bits of {@link OwnedItemVisibility} (OWNER, SHAREE, SUPERVISOR). Used by the *AllowedActions
 * classes.
 */
public final class ScopedPermission {

    /** Every relationship: "could the caller do this to some item". */
    public static final int ANY = OwnedItemVisibility.OWNER | OwnedItemVisibility.SHAREE | OwnedItemVisibility.SUPERVISOR;

    private static final Map<String, PssPermission> BY_NAME = new ConcurrentHashMap<>();

    static {
        for (PssPermission p : PssPermission.values()) {
            BY_NAME.put(p.name(), p);
        }
    }

    private ScopedPermission() {
    }

    /** The permission of that name, or null when the family has no such member. */
    public static PssPermission find(String name) {
        return BY_NAME.get(name);
    }

    /** True when the permission exists, is not disabled and the caller holds it. */
    public static boolean has(UserPermissionProvider provider, String name) {
        PssPermission p = find(name);
        return p != null && provider != null && PssPermissions.has(provider, p);
    }

    /** True when a member of the family covers the given relationship bits. */
    public static boolean has(UserPermissionProvider provider, String family, int relationship) {
        if (has(provider, family + "_ALL")) {
            return true;
        }
        if ((relationship & OwnedItemVisibility.OWNER) != 0 && (has(provider, family + "_OWNED") || has(provider, family + "_OWN"))) {
            return true;
        }
        if ((relationship & OwnedItemVisibility.SHAREE) != 0 && has(provider, family + "_SHARED")) {
            return true;
        }
        return (relationship & OwnedItemVisibility.SUPERVISOR) != 0 && has(provider, family + "_SUPERVISED");
    }

    /** The caller's relationship bits to an item: owner, sharee (user or one of its groups), supervisor. */
    public static int relationship(UserPermissionProvider provider, OwnedItem item) {
        if (provider == null || item == null) {
            return 0;
        }
        int rel = OwnedItemVisibility.getRelationshipToUser(provider.getLoggedInUser(), item.getOwner());
        Map<PssUserOrGroup, ?> shares = item.getShares();
        if (provider.getLoggedInUser() != null && shares != null) {
            for (PssUserOrGroup sharee : shares.keySet()) {
                if (provider.getLoggedInUser().principalMatches(sharee)) {
                    rel |= OwnedItemVisibility.SHAREE;
                    break;
                }
            }
        }
        return rel | item.getUserRelationship();
    }
}
