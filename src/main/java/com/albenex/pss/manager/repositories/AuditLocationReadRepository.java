package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.AuditLocation;

/**
 * Looks up one audit location by id; close throws no checked exception.
 */
public interface AuditLocationReadRepository extends AutoCloseable {
    AuditLocation findById(Long id);

    @Override
    void close();
}
