/*
 * Read-only lookups of one base station and of site info keyed by base station id.
 */
package com.albenex.pss.manager.repositories;

import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.reports.devicefieldtrip.BasestationSiteInfo;

import java.util.Map;

public interface AuditBaseStationReadRepository extends AutoCloseable {
    Basestation find(long basestationId);
    Map<Long, BasestationSiteInfo> getBasestationSiteInfoById();

    /**
     * Redeclared without a checked exception, so try-with-resources callers need no catch.
     */
    @Override
    void close();
}
