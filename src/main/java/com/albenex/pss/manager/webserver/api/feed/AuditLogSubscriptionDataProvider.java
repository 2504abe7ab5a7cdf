package com.albenex.pss.manager.webserver.api.feed;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

/**
 * Supplies an audit log subscription: first the page of entries matching the filter (newest
 * first, from the offset, up to the limit; 0 means the default page of 100), then, each time new
 * entries are logged, the matching entries newer than the newest one sent so far (by version).
 * Registered as a listener from {@link #start()} to {@link #stop()}.
 */
public class AuditLogSubscriptionDataProvider implements PssServerListener.AuditEntryLoggedListener {

    private static final int DEFAULT_LIMIT = 100;
    /** at most this many new entries are read per event */
    private static final int MAX_NEW_ENTRIES = 1000;

    private final Logic logic;
    private final AuditEntryFilter filter;
    private final int offset;
    private final int limit;
    private final AuditSession auditSession;
    private final Runnable onNewEntries;

    private boolean firstPageSent;
    private boolean newEntriesLogged;
    private Long newestVersion;

    public AuditLogSubscriptionDataProvider(Logic logic, AuditEntryFilter filter, int offset, int limit, AuditSession auditSession,
                                            Runnable onNewEntries) {
        this.logic = logic;
        this.filter = filter;
        this.offset = offset;
        this.limit = limit > 0 ? limit : DEFAULT_LIMIT;
        this.auditSession = auditSession;
        this.onNewEntries = onNewEntries;
    }

    public AuditSession getAuditSession() {
        return auditSession;
    }

    public String getLocaleCode() {
        return filter.localeCode;
    }

    public void start() {
        logic.addServerListener(this);
    }

    public void stop() {
        logic.removeServerListener(this);
    }

    /** True once the first page has been read. */
    public synchronized boolean isFirstPageSent() {
        return firstPageSent;
    }

    /** The entries to send now: the first page, or the new matching entries; empty when none. */
    public synchronized List<AuditEntry> nextEntries() {
        List<AuditEntry> entries;
        if (!firstPageSent) {
            firstPageSent = true;
            newEntriesLogged = false;
            entries = find(null, offset, limit);
            if (offset > 0) {
                for (AuditEntry entry : find(null, 0, 1)) {
                    if (entry.getVersion() != null) {
                        newestVersion = entry.getVersion();
                    }
                }
            }
        } else if (newEntriesLogged) {
            newEntriesLogged = false;
            entries = find(newestVersion, 0, MAX_NEW_ENTRIES);
        } else {
            return new ArrayList<>();
        }
        for (AuditEntry entry : entries) {
            if (entry.getVersion() != null && (newestVersion == null || entry.getVersion() > newestVersion)) {
                newestVersion = entry.getVersion();
            }
        }
        return entries;
    }

    private List<AuditEntry> find(Long afterVersion, int start, int count) {
        Long savedStart = filter.startVersionNumber;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            if (afterVersion != null) {
                filter.startVersionNumber = afterVersion;
            }
            return new ArrayList<>(ctxt.db.auditEntries.find(filter, AuditEntryDao.AuditOrder.TIME_DESC, new PagedSearchSpec(start, count)).getResults());
        } finally {
            filter.startVersionNumber = savedStart;
        }
    }

    @Override
    public void auditEntriesLogged(List<AuditEntry> auditEntries) {
        if (auditEntries == null || auditEntries.isEmpty()) {
            return;
        }
        synchronized (this) {
            newEntriesLogged = true;
        }
        onNewEntries.run();
    }
}
