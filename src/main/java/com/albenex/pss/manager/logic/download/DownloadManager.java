/*
 * Schedules downloads by giving each batch a list of scheduler resources (concurrency counts and
 * rate limiters) and handing the batches to a PrioritisedScheduler that runs on a shared scheduled
 * executor. Each dock controller registered through registerDockController gets a DcSchedulerImpl,
 * which builds its resource list from a per-controller count, the global download limit, and
 * either its own rate limiter or one shared with every controller on the same bandwidth rule.
 * These lists are stored per bandwidth manager and read back by getResourcesForBandwidthManager;
 * the global limit alone is the fallback. A config listener recomputes the global limit and the
 * mothball setting, and bytes received per audit location build up under a mutex until a reader
 * swaps the map out.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.download.scheduler.BlockedSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.CountingSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.PrioritisedScheduler;
import com.albenex.pss.manager.logic.download.scheduler.RateLimitSchedulerResource;
import com.albenex.pss.manager.logic.download.scheduler.SchedulerResource;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.CoreDownloadRequestRegistry;
import com.albenex.pss.manager.model.MasterDownloadRequestRegistry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {

    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    private final PssServerListener.ConfigChangeListener ccl;
    private final ScheduledExecutorService executor;
    private final ThreadPoolExecutor analysisExecutor;
    private final PrioritisedScheduler scheduler;
    private final CoreDownloadRequestRegistry downloadRequestRegistry;
    private final MothballedDownloadManager mothballer;
    private final RateLimitSchedulerResource downloadLimitResource;

    /**
     * Lists keyed by bandwidth manager; they are written in setupResources and read in
     * getResourcesForBandwidthManager, both while holding the lock on this DownloadManager.
     */
    private final HashMap<DownloadBandwidthManager, List<SchedulerResource>> resources = new HashMap<>();
    /**
     * Fallback list holding only the global limit, shared by every unregistered or unscheduled
     * bandwidth manager.
     */
    private final List<SchedulerResource> downloadLimitOnly;
    /**
     * Single blocked resource, returned by getResourcesForPaused.
     */
    private final List<SchedulerResource> pausedResources = CollectionUtil.list(new BlockedSchedulerResource());

    private final Object bytesDownloadedByLocationMutex = new Object();
    /**
     * Not final because getAndResetDownloadBytesReceived replaces it; every read, update and
     * replacement happens while holding bytesDownloadedByLocationMutex.
     */
    private HashMap<AuditLocation, Long> bytesDownloadedByLocation = new HashMap<>();

    /**
     * One group manager per shared bandwidth rule, created lazily by getDcGroupManager.
     */
    private final HashMap<VdsSiteBandwidthRule, BandwidthGroupManager> bandwidthGroups = new HashMap<>();

    private final long minBatchWorkTimeMs;

    public DownloadManager(Logic logic) {
        this.logic = logic;
        this.executor = Executors.newScheduledThreadPool(
                logic.getInitSettings().getDownloadProcessingThreads(),
                new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("download_executor", false), true, 0));

        // Core size equals the configured maximum so analysis tasks run in parallel up to that
        // count; idle threads, core ones included, end after 500 ms.
        this.analysisExecutor = new ThreadPoolExecutor(
                logic.getInitSettings().getDownloadMaxMultiFileAnalyisThreads(),
                logic.getInitSettings().getDownloadMaxMultiFileAnalyisThreads(),
                500, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.analysisExecutor.allowCoreThreadTimeOut(true);

        this.scheduler = new PrioritisedScheduler(executor,
                () -> this.logic.getInitSettings().getUpdateDownloadSpeedOnCapacityChange(),
                () -> this.logic.getInitSettings().getSpeedUpdateDebounceDelayMs());
        this.downloadRequestRegistry = new CoreDownloadRequestRegistry(logic);
        // The global limiter starts from calculateMaxBandwidth and is updated only by the config
        // listener below.
        this.downloadLimitResource = new RateLimitSchedulerResource(scheduler, calculateMaxBandwidth());
        this.downloadLimitOnly = CollectionUtil.list(downloadLimitResource);
        this.mothballer = new MothballedDownloadManager(executor, logic.getInitSettings(), logic.getSettings().getEnableMothballedDownloads());
        this.minBatchWorkTimeMs = logic.getInitSettings().getDownloadBatchMinWorkTimeMs();

        // Only download config changes matter here: the global limit is recomputed and the
        // mothballer is re-enabled or disabled from the current settings.
        ccl = c -> {
            if (c.downloadConfigUpdated) {
                long newDownloadLimit = calculateMaxBandwidth();
                LOG.info("Download limit changed from %s to %s", downloadLimitResource.getRateLimit(), newDownloadLimit);
                downloadLimitResource.setRateLimit(newDownloadLimit);
                mothballer.setEnabled(this.logic.getSettings().getEnableMothballedDownloads());
            }
        };

        logic.addServerListener(ccl);
    }

    public void shutdown() {
        // The listener is removed before the pools stop, so no later config change reaches the
        // resources; shutdownNow interrupts running tasks and drops queued ones.
        logic.removeServerListener(ccl);
        executor.shutdownNow();
        analysisExecutor.shutdownNow();
    }

    void submitBatch(DownloadBatch batch) {
        scheduler.submit(batch);
    }

    public DownloadManagerDockControllerRegistration registerDockController(DownloadBandwidthManager dcc) {
        return new DcSchedulerImpl(dcc);
    }

    public CoreDownloadRequestRegistry getCoreDownloadRequestRegistry() {
        return downloadRequestRegistry;
    }

    public MasterDownloadRequestRegistry getMasterDownloadRequestRegistry() {
        return downloadRequestRegistry;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public ExecutorService getAnalysisExecutor() {
        return analysisExecutor;
    }

    public List<DownloadImpl> getDownloads() {
        return scheduler.getDownloads();
    }

    public boolean hasLiveDownloads() {
        return scheduler.hasBatches();
    }

    public MothballedDownloadManager getMothballer() {
        return mothballer;
    }

    void downloadBytesReceived(AuditLocation location, long bytesReceived) {
        synchronized (bytesDownloadedByLocationMutex) {
            // A missing entry counts as zero, so receiving 100 and then 50 bytes for one location
            // gives 150.
            bytesDownloadedByLocation.compute(location, (location1, v) -> (v != null ? v : 0) + bytesReceived);
        }
    }

    /**
     * The caller gets the accumulated map itself and a fresh map takes its place, so nothing is
     * copied; when nothing was received the shared immutable empty map is returned instead.
     */
    public Map<AuditLocation, Long> getAndResetDownloadBytesReceived() {
        synchronized (bytesDownloadedByLocationMutex) {
            if(bytesDownloadedByLocation.isEmpty()) {
                return Collections.emptyMap();
            }

            HashMap<AuditLocation, Long> map = bytesDownloadedByLocation;
            bytesDownloadedByLocation = new HashMap<>();
            return map;
        }
    }

    synchronized List<SchedulerResource> getResourcesForBandwidthManager(DownloadBandwidthManager dbm) {
        // A null manager, one with scheduling disabled, or one never registered through
        // registerDockController is limited only by the global download limit.
        if (dbm == null || !dbm.isSchedulingEnabled()) {
            return downloadLimitOnly;
        }

        List<SchedulerResource> r = resources.get(dbm);
        return (r != null) ? r : downloadLimitOnly;
    }

    List<SchedulerResource> getResourcesForPaused() {
        return pausedResources;
    }

    BandwidthGroupManager getDcGroupManager(VdsSiteBandwidthRule group) {
        // Not synchronized itself; setupResources calls it while holding the lock on
        // DownloadManager.this.
        return bandwidthGroups.computeIfAbsent(group, rule -> new BandwidthGroupManager());
    }

    void updateSpeedOfPendingDownloadsThatUseResources(Set<SchedulerResource> schedulerResources) {
        // The global limit is removed from a copy of the set, so a speed update is asked for only
        // when some other resource is involved; for example, {global, dcCount} becomes {dcCount},
        // and {global} alone does nothing.
        Set<SchedulerResource> filteredResources = new HashSet<>(schedulerResources);
        filteredResources.remove(downloadLimitResource);
        if (!filteredResources.isEmpty()) {
            scheduler.updateSpeedOfPendingDownloadsIfAllowed(filteredResources);
        }
    }

    /**
     * Holds the shared rate limiter for all dock controllers on one bandwidth rule; only the
     * rateController member's setRateLimit calls change that limiter.
     */
    public class BandwidthGroupManager {

        private final HashSet<DcSchedulerImpl> dockControllers = new HashSet<>();
        private DcSchedulerImpl rateController;
        private final RateLimitSchedulerResource rateLimitResource;

        public BandwidthGroupManager() {
            // Created with no rate given; setupResources copies the first member's own limit into
            // it.
            rateLimitResource = new RateLimitSchedulerResource(scheduler);
        }

        public void addDockController(DcSchedulerImpl dcc) {
            dockControllers.add(dcc);
            if(rateController == null) {
                rateController = dcc;
            }
        }

        public void removeDockController(DcSchedulerImpl dcc) {
            dockControllers.remove(dcc);
            if(rateController == dcc) {
                // The replacement is whichever member the HashSet iterator returns first, so the
                // choice among the remaining members is arbitrary.
                this.rateController = dockControllers.isEmpty() ? null : dockControllers.iterator().next();
            }
        }

    }

    /**
     * Per-controller registration that builds the controller's resource list and passes rate limit
     * changes to its own limiter or its group's limiter.
     */
    private class DcSchedulerImpl implements DownloadManagerDockControllerRegistration {

        private final DownloadBandwidthManager dcc;
        private final RateLimitSchedulerResource rateLimitResource;
        private final CountingSchedulerResource dcCountResource;
        private BandwidthGroupManager groupManager;
        private VdsSiteBandwidthRule sharedBandwidthRule;
        private boolean highPriority;
        private boolean isSlow;

        public DcSchedulerImpl(DownloadBandwidthManager dcc) {
            this.rateLimitResource = new RateLimitSchedulerResource(scheduler);
            // The capacity of 1 given here is overwritten at once by setupResources.
            this.dcCountResource = new CountingSchedulerResource(scheduler, 1);
            this.dcc = dcc;

            sharedBandwidthRule = dcc.getSharedBandwidthRuleOrNull();
            isSlow = dcc.isSlowDownloadDockController();
            highPriority = dcc.isHighPriorityDownload();
            setupResources();
        }

        void setupResources() {
            ArrayList<SchedulerResource> resourceList = new ArrayList<>();
            // A slow controller may run one download at a time and skips the global limit; any
            // other controller may run up to 200.
            dcCountResource.setMaxCapacity(isSlow ? 1 : 200);
            resourceList.add(dcCountResource);

            if (!isSlow) {
                resourceList.add(downloadLimitResource);
            }

            // A controller without a shared rule is limited by its own limiter; one with a rule
            // gets the group limiter, added below.
            if (sharedBandwidthRule == null) {
                resourceList.add(this.rateLimitResource);
            }

            synchronized (DownloadManager.this) {
                BandwidthGroupManager newGroupManager = sharedBandwidthRule != null ? getDcGroupManager(sharedBandwidthRule) : null;
                // When the rule maps to a different group, the controller leaves the old group,
                // which may hand rateController to another member, and then joins the new one.
                if (newGroupManager != groupManager) {
                    if (groupManager != null) {
                        groupManager.removeDockController(this);
                    }
                    groupManager = newGroupManager;
                    if (newGroupManager != null) {
                        newGroupManager.addDockController(this);

                        // If this is the first controller added, then initialise the rate limiter with our value
                        if(newGroupManager.rateController == this) {
                            newGroupManager.rateLimitResource.setRateLimit(this.rateLimitResource.getRateLimit());
                        }
                    }
                }

                if (newGroupManager != null) {
                    resourceList.add(newGroupManager.rateLimitResource);
                }

                // The list is fully built before it replaces the previous entry, so a lookup never
                // sees a partial list.
                resources.put(dcc, resourceList);
            }
        }


        @Override
        public void setRateLimit(long bitsps) {
            // The own limiter is always kept current, even inside a group, so it holds the right
            // value to seed a group when this controller becomes its first member.
            this.rateLimitResource.setRateLimit(bitsps);

            // A local copy so that the null check and the use read the same reference.
            BandwidthGroupManager gm = groupManager;
            // Members that are not the group's rate controller change only their own limiter,
            // which the group's downloads do not use.
            if(gm != null && gm.rateController == this) {
                gm.rateLimitResource.setRateLimit(bitsps);
            }
        }

        @Override
        public RateLimitSchedulerResource getRateLimitResource() {
            // Inside a group the shared limiter is returned, otherwise the controller's own
            // limiter.
            return Optional.ofNullable(groupManager).map(g -> g.rateLimitResource).orElse(this.rateLimitResource);
        }

        @Override
        public void configChanged() {
            VdsSiteBandwidthRule currentSharedBandwidthRule = dcc.getSharedBandwidthRuleOrNull();
            boolean highPriority = dcc.isHighPriorityDownload();

            boolean sharedBandwidthRuleChanged = !ObjectUtil.areEqual(sharedBandwidthRule, currentSharedBandwidthRule);
            boolean slow = dcc.isSlowDownloadDockController();
            // The resources are rebuilt only when slowness, priority or the shared rule has
            // changed; an unchanged config does nothing.
            if (isSlow != slow || this.highPriority != highPriority || sharedBandwidthRuleChanged) {
                isSlow = slow;
                this.highPriority = highPriority;
                sharedBandwidthRule = currentSharedBandwidthRule;
                setupResources();
                // Downloads holding this controller's count resource are rescheduled so that they
                // pick up the rebuilt resource list.
                scheduler.rescheduleAllWithResource(r -> r == dcCountResource);
            }
        }

    }

    public long getBatchWorkTimeMs() {
        return minBatchWorkTimeMs;
    }

    /**
     * A positive grid limit wins; zero or a negative value falls back to the throttle setting, so
     * a grid limit of 0 with a throttle of 1000 gives 1000.
     */
    public final long calculateMaxBandwidth() {
        long workerLimit = logic.gridLogic().calculateDownloadLimit();
        if (workerLimit > 0) {
            return workerLimit;
        }
        return this.logic.getSettings().downloadThrottleSize();
    }

    public long getMaxBandwidth() {
        return downloadLimitResource.getRateLimit();
    }
}
