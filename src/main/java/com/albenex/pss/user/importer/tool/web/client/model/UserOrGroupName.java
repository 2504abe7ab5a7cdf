/*
 * Value object naming a user or group, built empty, from a bare name, or from a UserOrGroup
 * through createFromUser. Equality and hashing both go through getKeyIdentifier, which is derived
 * from name alone. Two instances with different id, displayName or deleted values but the same key
 * are therefore equal.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.web.client.util.ObjectUtil;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

/**
 * A model to identify a User or Group.
 */
public class UserOrGroupName {

    private long id;
    private String name;
    private String displayName;
    private boolean deleted;

    public UserOrGroupName() {
    }

    public UserOrGroupName(final String userOrGroupName) {
        this.name = userOrGroupName;
    }

    public static UserOrGroupName createFromUser(final UserOrGroup user) {
        final UserOrGroupName userOrGroupName = new UserOrGroupName();
        userOrGroupName.setId(user.getId());
        userOrGroupName.setName(user.getUserName());
        userOrGroupName.setDisplayName(user.getDisplayName());
        // deleted is the negation of ObjectUtil.isTrue on the user's enabled value, so the user is
        // marked deleted whenever that check does not report true.
        userOrGroupName.setDeleted(!ObjectUtil.isTrue(user.getEnabled()));
        return userOrGroupName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * This is the key used by equals and hashCode, so the two stay consistent. Changing name while
     * the instance sits in a hash-based set or map changes its hash and leaves it in the wrong
     * bucket.
     */
    public String getKeyIdentifier() {
        return StringsUtil.toLowerCaseAndTrim(name);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCode(getKeyIdentifier());
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof UserOrGroupName) {
            final UserOrGroupName userOrGroupName = (UserOrGroupName) other;
            return ObjectUtil.areEqual(getKeyIdentifier(), userOrGroupName.getKeyIdentifier());
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
