/*
 * Persists a saved dock controller search as a named, categorised entry with a permission group, a
 * list position and a stored subscription filter. The mapping annotations sit on the getters. The
 * category and permission group setters replace null with defaults, so those values are always
 * filled.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField.FieldPermGroup;
import com.albenex.pss.manager.webserver.api.DockControllersResource.DockControllersSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.DockControllersResource.DockControllersSubscriptionAdto.DockControllersSubscriptionAdtoUserType;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;
import org.hibernate.type.SqlTypes;

@Entity
public class DockControllerSavedSearch extends SavedSearch<DockControllersSubscriptionAdto> {
    public static final String     DEFAULT_CATEGORY         = "";
    public static final FieldPermGroup DEFAULT_PERMISSION_GROUP = FieldPermGroup.PUBLIC;
    private static final long serialVersionUID = -7854318393088988422L;

    private String name;

    private String    category        = DEFAULT_CATEGORY;

    private FieldPermGroup permissionGroup = DEFAULT_PERMISSION_GROUP;

    private int positionInList;

    private DockControllersSubscriptionAdto filter;

    @Override
    @NotNull
    @JdbcTypeCode(SqlTypes.CLOB)
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        this.name = name;

    }

    @Override
    @JdbcTypeCode(SqlTypes.CLOB)
    @NotNull
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(final String category) {
        // A null category is stored as the empty default, not as null.
        this.category = category == null ? DEFAULT_CATEGORY : category;
    }

    @NotNull
    @Override
    public FieldPermGroup getPermissionGroup() {
        return permissionGroup;
    }

    @Override
    public void setPermissionGroup(final FieldPermGroup permissionGroup) {
        // Null falls back to PUBLIC, so every saved search keeps a permission group.
        this.permissionGroup = permissionGroup == null ? DEFAULT_PERMISSION_GROUP : permissionGroup;
    }

    @NotNull
    @Override
    public Integer getPositionInList() {
        return positionInList;
    }

    @Override
    public void setPositionInList(final Integer posistion) {
        // The Integer is unboxed into the int field, so passing null throws NullPointerException.
        positionInList = posistion;
    }

    @NotNull
    @Override
    @Type(DockControllersSubscriptionAdtoUserType.class)
    public DockControllersSubscriptionAdto getFilter() {
        return filter;
    }

    @Override
    public void setFilter(final DockControllersSubscriptionAdto filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "DockControllerSavedSearch{" + "name='" + name + '\'' + ", category='" + category + '\'' + ", permissionGroup=" + permissionGroup + ", positionInList="
               + positionInList + ", filter=" + filter + '}';
    }
}
