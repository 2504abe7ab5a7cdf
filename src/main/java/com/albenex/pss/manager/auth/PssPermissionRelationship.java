package com.albenex.pss.manager.auth;

import java.util.Locale;

/**
 * The scope of a permission: objects the user owns, objects shared with the user, objects of
 * users the user supervises, or all objects. PssPermission.getDisplayOrder relies on there being
 * at most four of them.
 */
public enum PssPermissionRelationship {
    OWNED,
    SHARED,
    SUPERVISED,
    ALL;

    /**
     * The identifier sent to web clients: the constant's name in lower case.
     */
    public String getId() {
        return name().toLowerCase(Locale.ROOT);
    }
}
