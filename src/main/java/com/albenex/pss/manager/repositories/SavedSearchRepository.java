package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.SavedSearch;

import java.util.List;

/**
 * Searches are scoped to the current user and ordered within a category by index.
 */
public interface SavedSearchRepository<T extends SavedSearch<?>> extends EntityRepository<T> {

    /**
     * Finds a single SavedSearch belonging to the current user.
     */
    T get(long id);

    /**
     * Gets all SavedSearches belonging to the user.
     */
    List<T> getAll();

    /**
     * Gets the min order index in the category
     */
    int getStartOfCategory(String category);

    /**
     * Gets the max order index in the category
     */
    int getEndOfCategory(String category);

    /**
     * Gets searches in a category ordered by index
     */
    List<T> getAllFromCategory(final String category);
}
