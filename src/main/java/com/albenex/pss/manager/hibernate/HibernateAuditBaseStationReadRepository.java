/*
 * Exposes base-station lookups for the audit store by passing each read to the basestation DAO in
 * a shared AuditHibernateThreadContext. Closing the repository closes that context only when this
 * instance was built as its owner.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.model.AuditHibernateThreadContext;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.reports.devicefieldtrip.BasestationSiteInfo;
import com.albenex.pss.manager.repositories.AuditBaseStationReadRepository;

import java.util.Map;

public class HibernateAuditBaseStationReadRepository implements AuditBaseStationReadRepository {
    private final AuditHibernateThreadContext context;
    /**
     * When false, the context is owned elsewhere, and close leaves it open for its other users.
     */
    private final boolean closeable;

    public HibernateAuditBaseStationReadRepository(AuditHibernateThreadContext context, boolean closeable) {
        this.context = context;
        this.closeable = closeable;
    }

    @Override
    public Basestation find(long baseStationId) {
        return context.dao.basestation.find(baseStationId);
    }

    @Override
    public Map<Long, BasestationSiteInfo> getBasestationSiteInfoById() {
        return context.dao.basestation.getBasestationSiteInfoById();
    }

    @Override
    public void close() {
        if (closeable)
            context.close();
    }
}
