/*
 * Groups device saved searches under a category name for API responses, implementing
 * SavedSearchCategoryAdto with DeviceSavedSearchAdto as its element type. The setters store the
 * given name and list as they are, and the getters return those same references.
 */
package com.albenex.pss.manager.webserver.api.dto.device;

import com.albenex.pss.manager.webserver.api.dto.SavedSearchCategoryAdto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Category containing device saved searches")
public class DeviceSavedSearchCategoryAdto implements SavedSearchCategoryAdto<DeviceSavedSearchAdto> {

    /**
     * Both fields are public as well as having accessors, so callers can assign them directly
     * without going through the setters.
     */
    @Schema(description = "Name of the category")
    public String name;

    @ArraySchema(schema = @Schema(implementation = DeviceSavedSearchAdto.class, description = "Saved searches in this category"))
    public List<DeviceSavedSearchAdto> searches;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<DeviceSavedSearchAdto> getSearches() {
        return searches;
    }

    @Override
    public void setSearches(List<DeviceSavedSearchAdto> searches) {
        this.searches = searches;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        DeviceSavedSearchCategoryAdto that = (DeviceSavedSearchCategoryAdto) o;
        // List equality is ordered, so a category holding the same searches in a different order
        // is not equal to this one.
        return Objects.equals(name, that.name) && Objects.equals(searches, that.searches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, searches);
    }

    @Override
    public String toString() {
        return "DeviceSavedSearchCategoryAdto{" + "name='" + name + '\'' + ", searches=" + searches + '}';
    }
}
