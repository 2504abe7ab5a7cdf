/*
 * Persists one saved incident search through property access: Hibernate reads and writes the
 * columns through these annotated getters and setters, not through the fields. Name and category
 * map to CLOB columns, and the filter goes through IncidentFilterAdto's own user type. The setters
 * for category and permission group turn null into their defaults, so those two columns stay
 * filled.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.dto.IncidentFilterAdto;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A named incident search a user saved, shown in a category of the incident search list at its
 * position. Only users with the view permission of its permission group see it.
 */
@Entity
public class IncidentSavedSearch extends SavedSearch<IncidentFilterAdto> {

    private static final long serialVersionUID = 1L;

    public static final String DEFAULT_CATEGORY = "";

    public static final CustomField.FieldPermGroup DEFAULT_PERMISSION_GROUP = CustomField.FieldPermGroup.PUBLIC;

    private String name;

    /**
     * Starts at the default so that a search built without a call to setCategory still passes the
     * NotNull check on getCategory.
     */
    private String category = DEFAULT_CATEGORY;

    private CustomField.FieldPermGroup permissionGroup = DEFAULT_PERMISSION_GROUP;

    private int positionInList;

    private IncidentFilterAdto filter;

    /**
     * Name has no default, so it must be set before the entity is saved, or validation of this
     * NotNull getter rejects it.
     */
    @NotNull
    @Override
    @JdbcTypeCode(Types.CLOB)
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category == null ? DEFAULT_CATEGORY : category;
    }

    @NotNull
    @Override
    public CustomField.FieldPermGroup getPermissionGroup() {
        return permissionGroup;
    }

    @Override
    public void setPermissionGroup(CustomField.FieldPermGroup permissionGroup) {
        this.permissionGroup = permissionGroup == null ? DEFAULT_PERMISSION_GROUP : permissionGroup;
    }

    /**
     * Boxed to match SavedSearch while the field is a primitive int, so this never returns null. A
     * null passed to setPositionInList cannot be unboxed and throws NullPointerException.
     */
    @NotNull
    @Override
    public Integer getPositionInList() {
        return positionInList;
    }

    @Override
    public void setPositionInList(Integer positionInList) {
        this.positionInList = positionInList;
    }

    @NotNull
    @Type(IncidentFilterAdto.IncidentFilterAdtoUserType.class)
    @Override
    public IncidentFilterAdto getFilter() {
        return filter;
    }

    @Override
    public void setFilter(IncidentFilterAdto filter) {
        this.filter = filter;
    }

    @Override
    public String toString() {
        return "IncidentSavedSearch{" +
                "name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", permissionGroup=" + permissionGroup +
                ", positionInList=" + positionInList +
                ", filter=" + filter +
                '}';
    }
}
