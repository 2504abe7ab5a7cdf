/*
 * Groups saved searches of type T under a named category.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public interface SavedSearchCategoryAdto<T extends SavedSearchAdto<?,?>> {
    String getName();
    void setName(String name);

    List<T> getSearches();
    void setSearches(List<T> searches);
}
