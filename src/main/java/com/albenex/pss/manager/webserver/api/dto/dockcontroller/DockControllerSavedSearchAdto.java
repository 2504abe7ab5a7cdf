/*
 * Describes one saved dock search for the web API as a bean. Private fields sit behind the getters
 * and setters that the SavedSearchAdto interface requires, and its two type arguments fix the
 * permission group and filter types. equals, hashCode and toString all cover the same six fields,
 * so instances compare, hash and print by value.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.webserver.api.DockControllersResource.DockControllersSubscriptionAdto;
import com.albenex.pss.manager.webserver.api.dto.SavedSearchAdto;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Dock controller saved search definition.")
public class DockControllerSavedSearchAdto implements SavedSearchAdto<
    DockControllerFieldPermGroupAdto,
    DockControllersSubscriptionAdto> {
    /**
     * Primitive, so an instance whose id was never set reports 0.
     */
    @Schema(description = "Unique identifier of the saved search.", requiredMode = REQUIRED)
    private long id;

    @Schema(description = "Name of the saved search.", requiredMode = REQUIRED)
    private String name;

    @Schema(description = "Category the saved search belongs to.")
    private String category;

    @Schema(description = "Permission group that controls visibility of this saved search.")
    private DockControllerFieldPermGroupAdto permissionGroup;

    /**
     * Also primitive and defaults to 0. Nothing here checks for negative or duplicate positions.
     */
    @Schema(description = "Position of this saved search in the list.", requiredMode = REQUIRED)
    private int positionInList;

    @Schema(description = "Filter criteria for the saved search.", requiredMode = REQUIRED)
    private DockControllersSubscriptionAdto filter;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public DockControllerFieldPermGroupAdto getPermissionGroup() {
        return permissionGroup;
    }

    @Override
    public void setPermissionGroup(DockControllerFieldPermGroupAdto permissionGroup) {
        this.permissionGroup = permissionGroup;
    }

    @Override
    public int getPositionInList() {
        return positionInList;
    }

    @Override
    public void setPositionInList(int positionInList) {
        this.positionInList = positionInList;
    }

    @Override
    public DockControllersSubscriptionAdto getFilter() {
        return filter;
    }

    @Override
    public void setFilter(DockControllersSubscriptionAdto filter) {
        this.filter = filter;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals this one. After the
     * identity and null shortcuts, all six fields must match: the two numbers through NumberUtil,
     * name and category through StringUtil, and the rest through ObjectUtil.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        DockControllerSavedSearchAdto other = (DockControllerSavedSearchAdto) obj;
        return NumberUtil.areEqual(id, other.id) &&
                StringUtil.areEqual(name, other.name) &&
                StringUtil.areEqual(category, other.category) &&
                ObjectUtil.areEqual(permissionGroup, other.permissionGroup) &&
                NumberUtil.areEqual(positionInList, other.positionInList) &&
                ObjectUtil.areEqual(filter, other.filter);
    }

    /**
     * Hashes the same six fields that equals compares, with id and positionInList boxed by
     * Objects.hash. Keep both lists in step when adding a field.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, category, permissionGroup, positionInList, filter);
    }

    /**
     * Prints name and category inside single quotes, so a null shows as null between quotes.
     * permissionGroup and filter use their own toString.
     */
    @Override
    public String toString() {
        return "DockControllerSavedSearchAdto" +
                "{id=" + id +
                ", name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", permissionGroup=" + permissionGroup +
                ", positionInList=" + positionInList +
                ", filter=" + filter +
                '}';
    }
}
