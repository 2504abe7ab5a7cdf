/*
 * When built through prefetch, loads every basestation's site info with a single repository call,
 * then answers lookups by id from memory without further repository access.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.manager.repositories.AuditBaseStationReadRepository;

import java.util.Map;

/**
 * Caches basestation by id
 */
public class BasestationCache {

    private final Map<Long, BasestationSiteInfo> basestationById;

    private BasestationCache(Map<Long, BasestationSiteInfo> basestationById) {
        this.basestationById = basestationById;
    }

    /**
     * Prefetch Basestation information
     *
     * @param basestationRepo repository to read basestation information from
     * @return cache
     */
    public static BasestationCache prefetch(AuditBaseStationReadRepository basestationRepo) {
        return new BasestationCache(basestationRepo.getBasestationSiteInfoById());
    }

    /**
     * Gets Basestation information
     * @param basestationId id of the basestation, may be null
     * @return Basestation information, or null if unknown
     */
    public BasestationSiteInfo get(Long basestationId) {
        // A null id returns null without touching the map, and an id missing from the loaded map
        // also yields null, so callers must handle both cases.
        return basestationId == null ? null : basestationById.get(basestationId);
    }
}
