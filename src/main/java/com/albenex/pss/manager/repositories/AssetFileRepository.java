/*
 * Repository for asset files, relying only on the inherited entity repository operations.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AssetFile;

public interface AssetFileRepository extends EntityRepository<AssetFile> {
}
