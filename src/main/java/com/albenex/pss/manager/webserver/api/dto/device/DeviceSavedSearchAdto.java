/*
 * Describes one saved device search for the API: its id, display name, optional category,
 * permission group, position in the list and the DeviceFilterAdto that holds the criteria. Every
 * accessor implements SavedSearchAdto, whose type parameters are bound here to the device
 * permission group and device filter types. Schema annotations on the fields mark id, name,
 * positionInList and filter as required in the published schema, but the class itself enforces
 * nothing. Equality and hashing cover all six fields, including the nested filter.
 */
package com.albenex.pss.manager.webserver.api.dto.device;

import com.albenex.pss.manager.webserver.api.dto.DeviceFieldPermGroupAdto;
import com.albenex.pss.manager.webserver.api.dto.SavedSearchAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Device saved search definition.")
public class DeviceSavedSearchAdto implements SavedSearchAdto<DeviceFieldPermGroupAdto, DeviceFilterAdto> {

    /**
     * Primitive long, so an id that was never set reads as 0 rather than null.
     */
    @Schema(description = "Unique identifier of the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
    private long id;

    @Schema(description = "Name of the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    @Schema(description = "Category the saved search belongs to.")
    private String category;

    @Schema(description = "Permission group that controls visibility of this saved search.")
    private DeviceFieldPermGroupAdto permissionGroup;

    /**
     * Primitive int defaulting to 0.
     */
    @Schema(description = "Position of this saved search in the list.", requiredMode = Schema.RequiredMode.REQUIRED)
    private int positionInList;

    @Schema(description = "Filter criteria for the saved search.", requiredMode = Schema.RequiredMode.REQUIRED)
    private DeviceFilterAdto filter;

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
    public DeviceFieldPermGroupAdto getPermissionGroup() {
        return permissionGroup;
    }

    @Override
    public void setPermissionGroup(DeviceFieldPermGroupAdto permissionGroup) {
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
    public DeviceFilterAdto getFilter() {
        return filter;
    }

    @Override
    public void setFilter(DeviceFilterAdto filter) {
        this.filter = filter;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        DeviceSavedSearchAdto that = (DeviceSavedSearchAdto) o;
        // The filter comparison delegates to DeviceFilterAdto.equals, so two searches with
        // identical criteria but different ids or names are still unequal.
        return id == that.id && positionInList == that.positionInList && Objects.equals(name, that.name) && Objects.equals(category, that.category) && Objects.equals(permissionGroup, that.permissionGroup) && Objects.equals(filter, that.filter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, category, permissionGroup, positionInList, filter);
    }

    @Override
    public String toString() {
        // Embeds the filter's own toString, so the output also lists every filter criterion.
        return "DeviceSavedSearchAdto{" + "id=" + id + ", name='" + name + '\'' + ", category='" + category + '\'' + ", permissionGroup=" + permissionGroup + ", positionInList=" + positionInList + ", filter=" + filter + '}';
    }
}
