/*
 * Adds a no-argument get for the installation flags entity to the generic repository.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.InstallationFlags;

public interface InstallationFlagsRepository extends EntityRepository<InstallationFlags> {

    InstallationFlags get();
}
