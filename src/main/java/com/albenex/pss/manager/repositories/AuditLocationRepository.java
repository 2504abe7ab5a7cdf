/*
 * Repository for audit locations that adds a lookup by Long id.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditLocation;

public interface AuditLocationRepository extends EntityRepository<AuditLocation> {
  AuditLocation findById(Long id);
}
