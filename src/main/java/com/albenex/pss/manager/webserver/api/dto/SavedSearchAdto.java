/*
 * Declares the accessors a saved search exposes: id, name, category, list position, a permission
 * group of type T and a filter of type U. Each kind of search can plug in its own group and filter
 * types.
 */
package com.albenex.pss.manager.webserver.api.dto;

public interface SavedSearchAdto<T extends FieldPermGroupAdto, U extends FilterAdto> {
    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    String getCategory();

    void setCategory(String name);

    T getPermissionGroup();

    void setPermissionGroup(T permissionGroup);

    int getPositionInList();

    void setPositionInList(int positionInList);

    U getFilter();

    void setFilter(U filter);
}
