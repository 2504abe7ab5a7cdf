/*
 * Groups saved dock searches under a category name for the web API. Both are exposed as public
 * fields and through the SavedSearchCategoryAdto getters and setters. equals, hashCode and
 * toString use the name and the whole list.
 */
package com.albenex.pss.manager.webserver.api.dto.dockcontroller;

import com.albenex.pss.manager.webserver.api.dto.SavedSearchCategoryAdto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Category containing dock controller saved searches")
public class DockControllerSavedSearchCategoryAdto implements SavedSearchCategoryAdto<DockControllerSavedSearchAdto> {

    @Schema(description = "Name of the category")
    public String name;

    /**
     * The element schema points at DockControllerSavedSearchAdto.
     */
    @ArraySchema(schema = @Schema(implementation = DockControllerSavedSearchAdto.class, description = "Saved searches in this category"))
    public List<DockControllerSavedSearchAdto> searches;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public List<DockControllerSavedSearchAdto> getSearches() {
        return searches;
    }

    @Override
    public void setSearches(List<DockControllerSavedSearchAdto> searches) {
        this.searches = searches;
    }

    /**
     * Matches on exact class only. The list comparison defers to List equality, which is
     * order-sensitive and calls DockControllerSavedSearchAdto.equals on each pair.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass())
            return false;
        DockControllerSavedSearchCategoryAdto that = (DockControllerSavedSearchCategoryAdto) o;
        return Objects.equals(name, that.name) && Objects.equals(searches, that.searches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, searches);
    }

    /**
     * The searches part relies on the list's own toString, which for standard lists prints each
     * search's toString in order.
     */
    @Override
    public String toString() {
        return "DockControllerSavedSearchCategoryAdto" +
                "{name='" + name + '\'' +
                ", searches=" + searches +
                '}';
    }
}
