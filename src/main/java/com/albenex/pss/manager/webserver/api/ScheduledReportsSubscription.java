/*
 * Keeps one feed client's view of scheduled reports current by sending a full list first, then
 * only what changed. The first createEvent queries every non-incident-retention report and records
 * the DTOs it sent. It then turns on captureDeltas, so server callbacks start recording added,
 * changed and deleted ids. Later createEvent calls send the changed DTOs plus the deleted ids,
 * clear those sets, and return null when nothing changed. If the latest job shown for a report is
 * deleted, the next event falls back to a full query. Callbacks and createEvent synchronize on
 * this object, so they share the three collections safely.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.report.ScheduledReportAllowedActions;
import com.albenex.pss.manager.logic.report.action.ScheduledReportReader;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.ScheduledReportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ScheduledReportsSubscription extends FeedLogicSubscription implements PssServerListener.ReportListener {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssVisit visit;
    /**
     * True until the first event is built, and set again when a shown latest job is deleted. The
     * next createEvent then does a full query.
     */
    private boolean requireQuery;
    /**
     * Callbacks are ignored until the first event has been built, because before then there is no
     * baseline to compute deltas against.
     */
    private boolean captureDeltas;

    /**
     * Last DTO known per scheduled-report id. Deltas are compared against it, and job updates are
     * applied to it in place.
     */
    private final HashMap<Long, ScheduledReportAdto> visibleTargets = new HashMap<>();
    private final HashSet<Long> deletedTargets = new HashSet<>();
    private final HashSet<Long> updatedTargets = new HashSet<>();

    public ScheduledReportsSubscription(FeedLogicSubscription.CreateToken token, FeedController feed, Logic logic, PssVisit visit) {
        super(token, feed);
        this.requireQuery = true;
        this.logic = logic;
        this.visit = visit;
    }

    @Override
    public synchronized FeedEventAdto createEvent() {
        LOG.trace("createEvent(); query:%s", requireQuery);
        List<ScheduledReportAdto> targets = new ArrayList<>();
        List<Long> deletedTargetIds = new ArrayList<>();
        boolean query = requireQuery;
        requireQuery = false;
        captureDeltas = true;
        if (query) {
            ScheduledReportReader scheduledReportReader = logic.dependencyResolver().getInstanceOf(ScheduledReportReader.class);
            List<ScheduledReport> allTargets = scheduledReportReader.getScheduledReportsExcludingIncidentRetention();
            Map<Long, ReportJob> latestReports = scheduledReportReader.getLatestReports();
            for (ScheduledReport target : allTargets) {
                ReportJob latestReport = latestReports.get(target.getId());
                ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(target, visit);
                ScheduledReportAdto adto = ScheduledReport.makeAdto(target, latestReport, logic.getSettings().getScheduledReportTime(), allowedActions.asString(), false, null);
                targets.add(adto);
                visibleTargets.put(target.getId(), adto);
                // A report found by the query is current, so any queued delete of it is dropped.
                deletedTargets.remove(target.getId());
            }
        }
        if (!updatedTargets.isEmpty()) {
            if (!targets.isEmpty()) {
                for (ScheduledReportAdto target : targets) {
                    // Ids already in the full list are removed so the same report is not sent
                    // twice.
                    updatedTargets.remove(target.id);
                }
            }
            for (Long updatedTargetId : updatedTargets) {
                targets.add(visibleTargets.get(updatedTargetId));
            }
            updatedTargets.clear();
        }
        if (!deletedTargets.isEmpty()) {
            deletedTargetIds.addAll(deletedTargets);
            deletedTargets.clear();
        }
        // Returning null tells the caller there is nothing to send.
        if (targets.isEmpty() && deletedTargetIds.isEmpty()) {
            return null;
        }
        return new FeedEventAdto.ScheduledReports(targets, deletedTargetIds);
    }

    @Override
    public void scheduledReportJobUpdated(ScheduledReport scheduledReport) {
        // Update and add take the same path: the status is rebuilt and compared. Deletes are
        // recorded in deletedTargets instead.
        processChangedTarget(scheduledReport, null);
    }

    @Override
    public void scheduledReportJobAdded(ScheduledReport scheduledReport) {
        processChangedTarget(scheduledReport, null);
    }

    @Override
    public void scheduledReportJobDeleted(ScheduledReport scheduledReport) {
        synchronized (this) {
            if (captureDeltas) {
                Long identifier = scheduledReport.getId();
                visibleTargets.remove(identifier);
                updatedTargets.remove(identifier);
                deletedTargets.add(identifier);
                triggerEvent();
            }
        }
    }

    @Override
    public void reportJobAdded(ReportJob job) {
        // Nothing to do
    }

    @Override
    public void reportJobProgress(ReportJob job, Integer percentComplete, String message) {
        // Nothing to do
    }

    @Override
    public synchronized void reportJobUpdated(ReportJob job) {
        // Only finished, viewable jobs that belong to a scheduled report the client is shown are
        // considered, and only if the job is newer. For example, with latestReportId 41, job 42
        // updates the DTO while job 40 is ignored.
        if (captureDeltas && job.isReadyToView() && job.getScheduledReportId() != null) {
            ScheduledReportAdto status = visibleTargets.get(job.getScheduledReportId());
            if (status != null && (status.latestReportId == null || status.latestReportId < job.getId())) {
                status.updateLatestJob(job);
                updatedTargets.add(status.id);
                triggerEvent();
            }
        }
    }

    @Override
    public synchronized void reportJobDeleted(ReportJob job) {
        // Check if the latest job has been deleted
        if (captureDeltas && job.getScheduledReportId() != null) {
            ScheduledReportAdto status = visibleTargets.get(job.getScheduledReportId());
            if (status != null && ObjectUtil.areEqual(status.latestReportId, job.getId())) {
                // The previous latest job is not known here, so the next event re-queries
                // everything instead of trying to patch the DTO.
                requireQuery = true;
                triggerEvent();
            }
        }
    }

    /**
     * Rebuilds the report's status with its latest job and the visit's allowed actions, then
     * compares it by equals with the stored DTO. Only a new or different status is stored, queued
     * and triggers an event, so repeated callbacks with no real change send nothing. Both callers
     * pass a null message.
     */
    synchronized void processChangedTarget(ScheduledReport target, String message) {
        if (captureDeltas) {
            Long identifier = target.getId();
            ScheduledReportAdto status = visibleTargets.get(identifier);
            ScheduledReportAllowedActions allowedActions = new ScheduledReportAllowedActions(target, visit);
            ScheduledReportReader scheduledReportReader = logic.dependencyResolver().getInstanceOf(ScheduledReportReader.class);
            ReportJob latestReport = scheduledReportReader.getLatestReportForScheduledReport(target);
            ScheduledReportAdto newStatus = ScheduledReportAdto.createStatus(target, latestReport, message, logic.getSettings().getScheduledReportTime(), allowedActions.asString());
            if (status == null || !status.equals(newStatus)) {
                LOG.trace("Target status %s; triggering event %s", status == null ? "added" : "updated", newStatus);
                updatedTargets.add(identifier);
                visibleTargets.put(identifier, newStatus);
                triggerEvent();
            }
        }
    }

}
