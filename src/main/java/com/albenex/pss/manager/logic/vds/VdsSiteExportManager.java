package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.VdsSiteExport.VdsSiteExportState;
import com.albenex.pss.manager.webserver.vds.VdsSyncHandler;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Owns a {@link VdsExportController} per unfinished site export, runs their work on one export
 * thread, resumes unfinished exports at start, takes the export states sites report when they
 * synchronise, and cancels exports that waited too long.
 */
public class VdsSiteExportManager {
    private static final Log LOG = Log.makeLog();

    /** An export not finished after this long is cancelled. */
    static final long MAX_EXPORT_AGE_MS = 7L * 24 * 60 * 60 * 1000;
    /** A site with more unfinished exports than this counts as congested. */
    static final int CONGESTION_JOB_COUNT = 50;

    private static final EnumSet<VdsSiteExportState> END_STATES =
            EnumSet.of(VdsSiteExportState.COMPLETE, VdsSiteExportState.FAILED, VdsSiteExportState.CANCELLED);

    private final Logic logic;
    private final Map<Long, VdsExportController> controllers = new ConcurrentHashMap<>();
    private ScheduledExecutorService executor;

    public VdsSiteExportManager(Logic logic) {
        this.logic = logic;
    }

    /**
     * Starts the export thread; exports left half post-processed by the last run are cleaned up
     * and failed, the other unfinished ones are sent again.
     */
    public synchronized void start() {
        if (executor != null) {
            return;
        }
        executor = ThreadUtil.newSingleThreadScheduledExecutor("vds-site-exports", 0, true, false);
        execute(() -> {
            for (VdsSiteExport export : findUnfinished(null)) {
                VdsExportController c = getExportController(export);
                if (export.getState() == VdsSiteExportState.POST_PROCESSING) {
                    c.cleanUpIncompletePostUploadProcessing();
                    c.fail(ExportFailReason.FAIL_IN_PREVIOUS_SESSION, "Server restarted while processing");
                } else {
                    c.submit(AuditSession.SYSTEM);
                }
            }
        });
    }

    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        controllers.clear();
    }

    void execute(Runnable r) {
        ScheduledExecutorService ex;
        synchronized (this) {
            ex = executor;
        }
        Runnable guarded = () -> {
            try {
                r.run();
            } catch (Throwable t) {
                LOG.error(t, "Error in site export work");
            }
        };
        if (ex == null) {
            guarded.run();
        } else {
            ex.execute(guarded);
        }
    }

    /**
     * The controller of the export, made on first use.
     */
    public VdsExportController getExportController(VdsSiteExport export) {
        return controllers.computeIfAbsent(export.getId(), id -> new VdsMetaDataUploadController(export, logic, this));
    }

    void exportEnded(VdsExportController controller) {
        controllers.remove(controller.getExport().getId());
    }

    /**
     * The live session of the export's site; null when it is offline or not allowed.
     */
    VdsClientSession getSessionFor(VdsSiteExport export) {
        VdsSiteAccount site = export.getSite();
        VdsSiteManager siteManager = logic.vdsLogic() == null ? null : logic.vdsLogic().getSiteManager();
        if (site == null || siteManager == null || !site.isEnabled()) {
            return null;
        }
        return siteManager.getValidClientSession(site.getId(), false);
    }

    private List<VdsSiteExport> findUnfinished(VdsSiteAccount site) {
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            return ctxt.getSession(false).createQuery(
                    "from VdsSiteExport e where e.state not in (:ended) order by e.id",
                    VdsSiteExport.class)
                    .setParameterList("ended", END_STATES)
                    .getResultList()
                    .stream().filter(e -> site == null || ObjectUtil.areEqual(e.getSite(), site)).toList();
        }
    }

    /**
     * Takes the states a site reports for the exports it runs for us, sends it the exports that
     * waited for it to connect, and answers with success.
     */
    public VdsResponse synchroniseExports(VdsClientSession session, List<VdsSyncHandler.VdsExportSyncJobStatus> statuses) {
        VdsSiteAccount site = session.getSite().getAccount();
        Map<String, VdsSyncHandler.VdsExportSyncJobStatus> byVaultSignature = new HashMap<>();
        if (statuses != null) {
            for (VdsSyncHandler.VdsExportSyncJobStatus s : statuses) {
                if (s.vaultSignature != null) {
                    byVaultSignature.put(s.vaultSignature, s);
                } else if (s.siteSignature != null) {
                    VdsSiteExport export = logic.findVdsSiteExport(session.getSite(), null, s.siteSignature);
                    if (export != null) {
                        byVaultSignature.put(export.getSignature(), s);
                    }
                }
            }
        }
        List<VdsSiteExport> unfinished = findUnfinished(site);
        for (VdsSiteExport export : unfinished) {
            VdsExportController c = getExportController(export);
            VdsSyncHandler.VdsExportSyncJobStatus s = byVaultSignature.get(export.getSignature());
            if (s != null) {
                c.siteStateReported(toState(s.status), s.siteSignature, null);
            } else if (export.getState() == VdsSiteExportState.QUEUED || export.getState() == VdsSiteExportState.NEW
                    || export.getState() == VdsSiteExportState.RETRYING) {
                execute(() -> c.submit(AuditSession.SYSTEM));
            }
        }
        VdsReplicationIdleTracker tracker = session.getReplicationIdleTracker();
        if (tracker != null) {
            tracker.synchronizingExports(unfinished);
        }
        return VdsResponse.success();
    }

    /**
     * The export state matching a site's web stream status, by name; null when it has no match.
     */
    private static VdsSiteExportState toState(Enum<?> status) {
        if (status == null) {
            return null;
        }
        for (VdsSiteExportState s : VdsSiteExportState.values()) {
            if (s.name().equalsIgnoreCase(status.name())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Cancels exports that did not finish in time and records each site's load and congestion.
     */
    public void cancelOldJobsAndUpdateCongestionWarning() {
        long now = System.currentTimeMillis();
        Map<Long, List<VdsSiteExport>> bySite = new HashMap<>();
        for (VdsSiteExport export : findUnfinished(null)) {
            Date created = export.getCreationTimeStamp();
            if (created != null && now - created.getTime() > MAX_EXPORT_AGE_MS) {
                LOG.info("Cancelling old export %s", export);
                getExportController(export).cancel("Export did not complete in time");
            } else if (export.getSite() != null) {
                bySite.computeIfAbsent(export.getSite().getId(), k -> new ArrayList<>()).add(export);
            }
        }
        VdsSiteManager siteManager = logic.vdsLogic() == null ? null : logic.vdsLogic().getSiteManager();
        if (siteManager != null) {
            for (VdsSiteController site : siteManager.getSites()) {
                List<VdsSiteExport> exports = bySite.getOrDefault(site.getId(), List.of());
                Date oldest = exports.stream().map(VdsSiteExport::getCreationTimeStamp)
                        .filter(d -> d != null).min(Date::compareTo).orElse(null);
                site.setJobLoad(exports.size(), oldest, exports.size() > CONGESTION_JOB_COUNT);
            }
        }
    }

    /**
     * Cancels the unfinished exports of accounts that are deleted or disabled.
     */
    public void cleanupExportJobsForDeletedAndDisabledAccounts() {
        for (VdsSiteExport export : findUnfinished(null)) {
            VdsSiteAccount site = export.getSite();
            if (site == null || site.isDeleted() || site.isDisabled()) {
                getExportController(export).cancel("Site account is deleted or disabled");
            }
        }
    }
}
