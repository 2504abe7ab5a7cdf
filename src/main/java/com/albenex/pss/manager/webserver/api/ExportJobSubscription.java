/*
 * Produces feed events describing export jobs that match one filter. The first createEvent call
 * runs a paged search and then switches on delta capture. After that, listener callbacks funnel
 * into jobUpdated, which records modified and removed job IDs under the object's monitor and calls
 * triggerEvent. Each later createEvent drains those pending deltas and merges them with any query
 * results. It returns either a single detailed job, or a list with removed IDs and a total count,
 * or null when there is nothing to send.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

class ExportJobSubscription extends FeedLogicSubscription implements PssServerListener.ExportListener {
    private static final Log LOG = Log.makeLog();

    private final PssVisit visit;
    private final Logic logic;
    private final ExportJobFilter filter;
    /**
     * Starts true and is cleared by the first createEvent; nothing here sets it back, so later
     * events carry only deltas.
     */
    private boolean requireQuery;
    /**
     * Stays false until the first createEvent, so callbacks arriving earlier are dropped; the
     * initial query covers those jobs.
     */
    private boolean captureDeltas;
    private final boolean detailed;
    private final Integer pageSize;

    /**
     * IDs the client has been given or is about to receive. A job that stops matching the filter
     * yields a removal only if its ID is here.
     */
    private final HashSet<Long> visibleExportJobs = new HashSet<>();
    private final HashSet<Long> removedExportJobs = new HashSet<>();
    /**
     * Keyed by job ID, so repeated updates before the next event keep only the latest job object.
     */
    private final HashMap<Long, ExportJob> modifiedExportJobs = new HashMap<>();

    public ExportJobSubscription(CreateToken token, FeedController feed, ExportJobFilter filter, Logic logic, PssVisit visit, boolean detailed, Integer pageSize) {
        super(token, feed);
        this.filter = filter;
        this.requireQuery = true;
        this.logic = logic;
        this.visit = visit;
        this.detailed = detailed;
        this.pageSize = pageSize != null ? pageSize : 100;
    }

    @Override
    public FeedEventAdto createEvent() {
        LOG.trace("ExportJobSubscription.createEvent(); query:%s", requireQuery);

        boolean query;
        // The flags are flipped before the query runs, so changes that happen during the search
        // are captured rather than lost.
        synchronized (this) {
            query = requireQuery;
            requireQuery = false;
            captureDeltas = true;
        }

        List<ExportJob> exportJobs = new ArrayList<>();
        List<Long> removeExportJobIds = new ArrayList<>();
        Integer totalCount = null;

        if (query) {
            // The search runs outside the lock, so listener callbacks are not blocked while it
            // executes.
            PagedSearchResults<ExportJob> result = logic.exportLogic().findExportJobs(filter, pageSize);
            exportJobs.addAll(result.getResults());
            totalCount = result.getTotalResultCount();
        }

        synchronized (this) {
            // Queried jobs become visible unless a removal was recorded for them while the query
            // ran.
            exportJobs.removeIf(ej -> removedExportJobs.contains(ej.getId()));
            for (ExportJob ej: exportJobs) {
                visibleExportJobs.add(ej.getId());
            }

            // Prefer a captured modification over the queried job if it is newer
            if (!exportJobs.isEmpty() && !modifiedExportJobs.isEmpty()) {
                for (int i = 0; i < exportJobs.size(); i++) {
                    ExportJob ej = exportJobs.get(i);
                    // Removing the entry consumes the delta even when it is older, so it is not
                    // appended again below. For example, with queried version 5, a captured
                    // version 6 replaces it, while a captured version 4 is discarded.
                    ExportJob modifiedJob = modifiedExportJobs.remove(ej.getId());
                    if (modifiedJob != null && modifiedJob.getVersion() > ej.getVersion()) {
                        exportJobs.set(i, modifiedJob);
                    }
                }
            }

            if (!modifiedExportJobs.isEmpty()) {
                exportJobs.addAll(modifiedExportJobs.values());
                modifiedExportJobs.clear();
            }

            if (!removedExportJobs.isEmpty()) {
                removeExportJobIds.addAll(removedExportJobs);
                removedExportJobs.clear();
            }
        }

        if (detailed) {
            if (!exportJobs.isEmpty()) {
                // Detailed mode sends only the first job and never sends removals.
                return new FeedEventAdto.DetailedExport(ExportsResource.createExportJson(exportJobs.get(0), visit, logic));
            }
        } else {
            if (!exportJobs.isEmpty() || !removeExportJobIds.isEmpty()) {
                // totalCount is null unless this call ran the query.
                return new FeedEventAdto.ExportList(ExportsResource.createExportListJson(exportJobs, visit, logic), removeExportJobIds, totalCount);
            }
        }

        return null;
    }

    @Override
    public void exportJobAdded(ExportJob job) {
        // Additions, deletions and updates are all handled alike: the outcome depends only on
        // filter.matches and current visibility.
        jobUpdated(job);
    }

    @Override
    public void exportJobDeleted(ExportJob job) {
        jobUpdated(job);
    }

    @Override
    public void exportJobUpdated(ExportJob job) {
        jobUpdated(job);
    }

    @Override
    public void exportAnonymousAccessLinkUpdated(ExportJob job) {
        // Access-link changes matter only to DMZ-only filters.
        if (filter.dmzOnly) {
            jobUpdated(job);
        }
    }

    private synchronized void jobUpdated(ExportJob job) {
        if(captureDeltas) {
            boolean currentlyVisible = visibleExportJobs.contains(job.getId());
            boolean shouldBeVisible = filter.matches(job);

            // A matching job is queued as modified, which also cancels any pending removal of the
            // same ID.
            if (shouldBeVisible) {
                if (!currentlyVisible) {
                    visibleExportJobs.add(job.getId());
                }
                modifiedExportJobs.put(job.getId(), job);
                removedExportJobs.remove(job.getId());
                triggerEvent();
            } else if (currentlyVisible) {
                modifiedExportJobs.remove(job.getId());
                visibleExportJobs.remove(job.getId());
                removedExportJobs.add(job.getId());
                triggerEvent();
            }
        }
    }
}
