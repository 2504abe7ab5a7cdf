package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.ThemeResource;

/**
 * Repository for theme resources, each tied to an attached file.
 */
public interface ThemeResourceRepository extends EntityRepository<ThemeResource> {

    /**
     * Retrieves a ThemeResource with a matching File
     */
    ThemeResource find(AttachedFile file);
}
