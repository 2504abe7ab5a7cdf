/*
 * Binds the saved-search repository contract to device saved searches, adding nothing.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.DeviceSavedSearch;

public interface DeviceSavedSearchRepository extends SavedSearchRepository<DeviceSavedSearch> {

}
