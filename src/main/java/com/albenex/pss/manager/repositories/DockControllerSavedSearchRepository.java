/*
 * Binds the saved-search repository contract to dock controller saved searches, adding nothing.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.DockControllerSavedSearch;

public interface DockControllerSavedSearchRepository extends SavedSearchRepository<DockControllerSavedSearch> {

}
