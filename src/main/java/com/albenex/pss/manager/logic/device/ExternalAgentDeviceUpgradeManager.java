package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;
import com.google.common.util.concurrent.AtomicLongMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Manage upgrades for devices - we must deal with upgrades at sites with insufficient bandwidth
 * and this is where we enqueue and control them.
 *
 * We must ensure that:
 * * we don't over commit available site bandwidth
 * * we limit upgrades at single sites so upgrades at other sites can also be serviced
 * * when a single intermittent upgrade is overcome by load due to other upgrades, we still get through after a number of retries
 */
public class ExternalAgentDeviceUpgradeManager
{
    private static Log LOG = Log.makeLog();

    public interface DeviceUpgradeState
    {
        DeviceImageFile getInProgressImage();

        String getInProgressImageId();

        int getAttemptCount();

        boolean sendUpgradeRequestAllowed();

        boolean canRetry();
    }

    /**
     * Tracks one device's upgrade while it is in devicesByDid; it is removed from the map when an
     * attempt ends, so a later attempt builds a fresh Device or resets this one.
     */
    class Device implements DeviceUpgradeState
    {
        private final String did;
        private final AuditLocation location;
        private DeviceImageFile img;

        // These coordinate the retry process - we allow upgrade attempts for a while
        // after the first try.
        private long firstAttemptTime;
        private int attemptCount;

        /** do they have a permit to upgrade - eligible to have data poured? */
        private boolean hasPermit;

        public Device(String did, AuditLocation location, DeviceImageFile img)
        {
            this.did = did;
            this.location = location;
            this.img = img;
            this.hasPermit = true;
            // The permit is dropped after the image expiry window plus the extra permit time, so a
            // stalled upgrade stops counting against site limits even if no completion ever
            // arrives.
            executor.schedule("release-upgrade-permit", this::releasePermit, permitExpiryMins, TimeUnit.MINUTES);
        }

        void restart()
        {
            this.firstAttemptTime = 0;
            this.attemptCount = 0;
        }

        @Override
        public DeviceImageFile getInProgressImage()
        {
            return this.img;
        }

        @Override
        public String getInProgressImageId()
        {
            return this.img.getId();
        }

        @Override
        public int getAttemptCount()
        {
            return this.attemptCount;
        }

        @Override
        public boolean sendUpgradeRequestAllowed()
        {
            // The first request starts the retry window and always passes; later requests pass
            // only while canRetry holds, and each one that passes bumps attemptCount.
            if (this.firstAttemptTime == 0) this.firstAttemptTime = System.currentTimeMillis();
            else if (!canRetry()) return false;
            this.attemptCount++;
            return true;
        }

        @Override
        public boolean canRetry()
        {
            // A window that has not started counts as retryable; otherwise it stays open for
            // imageExpiryMins, for example 30 minutes gives 1,800,000 ms.
            return (this.firstAttemptTime == 0) || (System.currentTimeMillis() - this.firstAttemptTime < imageExpiryMins * 1000L * 60);
        }

        private void releasePermit()
        {
            // This is scheduled each time a Device gains a permit and may run after the permit was already cleared
            // by upgradeAttemptDone, so it only kicks the queue if this call actually took the
            // permit.
            if (this.hasPermit)
            {
                this.hasPermit = false;
                LOG.info("Forcably released upgrade permit for %s", this.did);
                kickUpgradeQueue();
            }
        }

        @Override
        public String toString()
        {
            return "Device{" +
                    "did='" + did + '\'' +
                    ", location=" + location +
                    ", img=" + img +
                    ", firstAttemptTime=" + firstAttemptTime +
                    ", attemptCount=" + attemptCount +
                    ", hasPermit=" + hasPermit +
                    '}';
        }
    }

    private TracingExecutorWithContext executor;
    private ExternalAgentDeviceManager externalAgentDeviceManager;
    /**
     * Guards devicesByDid and queuedUpgrades; every read or change of either goes through this
     * lock.
     */
    private Object mutex = new Object();
    private Map<String, Device> devicesByDid = new HashMap<>();
    private int maxUpgradesPerLocation;
    private int maxTotalUpgrades;
    private long bandwidthPerUpgradeBps;
    private Queue<QueuedUpgrade> queuedUpgrades = new LinkedList<>();
    private int maxUpgradeAttempts;
    private int upgradeRetryDelay;
    private int imageExpiryMins;
    private int permitExpiryMins;

    public ExternalAgentDeviceUpgradeManager(InitSettings settings, TracingExecutorWithContext executor, ExternalAgentDeviceManager externalAgentDeviceManager)
    {
        this.executor = executor;
        this.externalAgentDeviceManager = externalAgentDeviceManager;

        this.maxTotalUpgrades = settings.getMaxSimultaneousUpgrades();
        this.imageExpiryMins = settings.getUpgradeExpiryTimeMins();
        // Permits outlive the image expiry, for example 30 image minutes plus 10 permit minutes
        // releases the permit at 40 minutes.
        this.permitExpiryMins = this.imageExpiryMins + settings.getUpgradePermitExpiryTimeMins();
        this.maxUpgradesPerLocation = settings.getMaxUpgradesPerLocation();
        this.bandwidthPerUpgradeBps = settings.getBandwidthPerUpgrade();
        this.maxUpgradeAttempts = settings.getUpgradeMaxAttempts();
        this.upgradeRetryDelay = settings.getUpgradeRetryDelaySecs();
    }

    private class QueuedUpgrade implements BandwidthConstrainedJob
    {
        private final String did;
        private final Consumer<QueuedUpgrade> initiateUpgrade;
        private final DeviceImageFile image;
        private final AuditLocation location;
        private final DownloadBandwidthManager bandwidthManager;
        private int attempts;

        QueuedUpgrade(String did, AuditLocation location, DownloadBandwidthManager bandwidthManager,
                      DeviceImageFile image, Consumer<QueuedUpgrade> initiateUpgrade)
        {
            this.did = did;
            this.image = image;
            this.initiateUpgrade = initiateUpgrade;
            this.location = location;
            this.bandwidthManager = bandwidthManager;
        }

        void initiate()
        {
            this.initiateUpgrade.accept(this);
        }

        @Override
        public AuditLocation getAuditLocation()
        {
            return this.location;
        }

        @Override
        public DownloadBandwidthManager getBandwidthManager()
        {
            return this.bandwidthManager;
        }
    }

    /**
     * @param did device id
     * @param location location of device
     * @param bandwidthManager for this location
     * @param deviceImage device image
     * @param forceImmediateUpgrade whether to bypass usual bandwidth controls and upgrade immediately
     * @param started function to start upgrade, calls continuation with a boolean (true on success)
     */
    public void enqueueUpgrade(String did, AuditLocation location, DownloadBandwidthManager bandwidthManager,
            DeviceImageFile deviceImage, boolean forceImmediateUpgrade,
            Consumer<Consumer<Boolean>> started)
    {
        // The retry path queues this same object again, so the attempt count lives on the
        // QueuedUpgrade across retries.
        QueuedUpgrade upgrade = new QueuedUpgrade(did, location, bandwidthManager, deviceImage, x -> startUpgrade(x, started));

        // manually initiated transfers bypass the bandwidth throttling system alltogether,
        // they are not enqueued they just happen
        if (forceImmediateUpgrade)
        {
            // A forced upgrade still registers a Device with a permit in startUpgrade, so it
            // counts against limits for upgrades queued later.
            upgrade.initiate();
        }
        else
        {
            enqueueUpgrade(upgrade);
        }
    }

    private void enqueueUpgrade(QueuedUpgrade upgrade)
    {
        synchronized (this.mutex)
        {
            queuedUpgrades.offer(upgrade);
            startNextUpgradeIfRequired();
        }
    }

    private void startUpgrade(QueuedUpgrade upgrade, Consumer<Consumer<Boolean>> started)
    {
        // The attempt count is changed outside the mutex; each QueuedUpgrade is started by only
        // one path at a time, either from the queue or by a forced start.
        upgrade.attempts++;

        // A repeat upgrade for a known device keeps its Device, swaps the image, resets the retry
        // window and restores an expired permit.
        synchronized (this.mutex)
        {
            Device d = devicesByDid.get(upgrade.did);
            if (d == null)
            {
                d = new Device(upgrade.did, upgrade.location, upgrade.image);
                devicesByDid.put(upgrade.did, d);
            }
            else
            {
                d.img = upgrade.image;
                d.restart();
                if (!d.hasPermit)
                {
                    d.hasPermit = true;
                    executor.schedule("release-upgrade-permit", d::releasePermit, permitExpiryMins, TimeUnit.MINUTES);
                }
            }
        }

        // The started() callback only reports a boolean; only failures are handled here.
        executor.execute("start-upgrade", () -> started.accept(result -> executor.execute("upgrade-complete", () ->
        {
            // not successful - try again later, or give up after too many attempts.
            if (!result)
            {
                if (upgrade.attempts < maxUpgradeAttempts)
                {
                    // The device is taken out of the map first so its slot frees up and other
                    // queued jobs can start during the retry delay.
                    upgradeAttemptDone(upgrade.did);
                    executor.schedule("enqueue-upgrade", () -> enqueueUpgrade(upgrade), upgradeRetryDelay, TimeUnit.SECONDS);
                }
                else
                {
                    LOG.info("abandoning upgrade for %s after %s attempts", upgrade.did, upgrade.attempts);
                    externalAgentDeviceManager.deviceUpgradeFailed(upgrade.did, "device disconnected");
                    upgradeDone(upgrade.did, ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
                }
            }
        })));
    }

    public DeviceUpgradeState getUpgradeState(String did)
    {
        synchronized (this.mutex)
        {
            Device d = devicesByDid.get(did);
            // A device present in the map means an attempt is under way, whether or not it still
            // holds a permit.
            if (d != null) return d;
        }
        return null;
    }

    public boolean isUpgradeInProgress(String did)
    {
        return getUpgradeState(did) != null;
    }

    public boolean isUpgradeQueued(String did)
    {
        synchronized (this.mutex)
        {
            for (QueuedUpgrade job : this.queuedUpgrades)
                if (StringUtil.areEqual(did, job.did))
                    return true;
        }
        return false;
    }

    /**
     * Called they we know an upgrade attempt can be retried.
     * @param did the device id
     */
    private void upgradeAttemptDone(String did)
    {
        synchronized (this.mutex)
        {
            Device d = devicesByDid.get(did);
            if (d != null)
            {
                // Clearing hasPermit matters for the permit-expiry task that is still scheduled,
                // which then does nothing.
                devicesByDid.remove(d.did);
                d.hasPermit = false;
                startNextUpgradeIfRequired();
            }
        }
    }

    /**
     * Called when an upgrade completely finishes, successful or not successful (permanently).
     * @param did the device id
     */
    public void upgradeDone(String did, ExternalAgentDeviceAutoUpgradeManager.UpgradeResult result)
    {
        upgradeAttemptDone(did);
        externalAgentDeviceManager.getAutoUpgradeManager().upgradeCompleted(did, result);
    }

    /** Kick the upgrade queue to meet potential new upgrade targets */
    public void kickUpgradeQueue()
    {
        synchronized (this.mutex)
        {
            startNextUpgradeIfRequired();
        }
    }

    private AtomicLongMap<AuditLocation> getUpgradesByLocation()
    {
        // Note we only count devices that have permits ie. that are allowed to receive data
        AtomicLongMap<AuditLocation> upgradesByLocation = AtomicLongMap.create();
        // Devices whose permit expired stay in the map but are not counted, so they stop blocking
        // new upgrades at their site.
        devicesByDid.values().stream().filter(device -> device.hasPermit).forEach(device -> upgradesByLocation.incrementAndGet(device.location));
        return upgradesByLocation;
    }

    private void startNextUpgradeIfRequired()
    {
        // The counts are rebuilt on every pass because each started job may add a Device through
        // initiate.
        while (!queuedUpgrades.isEmpty() )
        {
            AtomicLongMap<AuditLocation> upgradesByLocation = getUpgradesByLocation();
            // With maxTotalUpgrades at zero or below, nothing is ever started from the queue.
            if (upgradesByLocation.sum() >= maxTotalUpgrades) return;


            QueuedUpgrade upgrade = findMostSuitableJob(maxUpgradesPerLocation, bandwidthPerUpgradeBps,
                    upgradesByLocation, queuedUpgrades);
            if (upgrade != null) // got one!
            {
                queuedUpgrades.remove(upgrade);
                // A job that fails to find a slot stays queued in order and is tried again on the
                // next kick.
                upgrade.initiate();
            }
            else break;
        }

        // The auto-upgrade manager sees the counts after this round of starts, using the same
        // permit-only counting.
        externalAgentDeviceManager.getAutoUpgradeManager().initiateAutoUpgradesIfRequired(getUpgradesByLocation());
    }

    private static boolean isBandwidthAvailable(long bandwidthPerJobBps, DownloadBandwidthManager bm, long currentJobCount)
    {
        // With no bandwidth manager, bandwidth never limits the job; for example a 10,000,000 bps
        // maximum with 4,000,000 per job allows 0, 1 or 2 running jobs, but not 3.
        return bm == null || bm.getMaximumBandwidth() - bandwidthPerJobBps * (currentJobCount + 1) >= 0;
    }

    /**
     * Finds the best job to start based on
     * * job has no location
     * * no job at that location already running
     * * next is job with the least number of devices at that location with upgrades in progress
     * * attempt is made to spread upgrades between sites
     */
    public static <T extends BandwidthConstrainedJob> T findMostSuitableJob(int maxJobsPerLocation, long bandwidthPerJobBps,
        AtomicLongMap<AuditLocation> jobsByLocation, Collection<T> jobs)
    {
        T result = null;
        // This value is read only once result is set.
        long resultJobsAtLocation = 0;

        for (T job: jobs)
        {
            AuditLocation location = job.getAuditLocation();

            // if we have no location then just start it.
            if (location == null) return job;

            // An AtomicLongMap gives 0 for locations it has not seen.
            long jobsAtLocation = jobsByLocation.get(location);

            // if no jobs are running at this location then we'll
            // always go with this one because it exactly matches the criteria listed above
            if (jobsAtLocation == 0) return job;

            // save this gem .. we pick the job at the location with the least number of jobs..
            if (jobsAtLocation < maxJobsPerLocation && isBandwidthAvailable(bandwidthPerJobBps, job.getBandwidthManager(), jobsAtLocation)
                    && (result == null || jobsAtLocation < resultJobsAtLocation))
            {
                result = job;
                resultJobsAtLocation = jobsAtLocation;
            }
        }
        return result;
    }
}
