package com.albenex.pss.manager.logic.crs;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.crs.model.CRSConfig;
import com.albenex.pss.manager.logic.crs.model.CRSMetadata;
import com.albenex.pss.manager.logic.crs.model.Call;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.GeneralSystemWarning;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Imports call recordings from CRS hosts: one CRS client per import profile that has CRS poller
 * settings and a login. Each client polls its host for the calls it offers; new calls wait in a
 * queue that the poller controller takes them from to download and import. A call stays "in
 * flight" until its host stops offering it (its third-party flag is set once it is imported or
 * has failed), so it is queued once.
 */
public class CRSLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /** Pause between the end of one poll of a host and the next. */
    private static final long POLL_INTERVAL_SECS = 30;

    private final Map<Long, CrsService> services = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<CRSPollerDownloadFile> downloadQueue = new LinkedBlockingQueue<>();
    private ScheduledExecutorService pollScheduler;
    private CRSPollerController controller;
    private volatile boolean shutdown;

    /** One host's client and the ids of its calls that are queued or being imported. */
    private static class CrsService {
        final CRSClient client;
        final Set<String> inFlight = new HashSet<>();

        CrsService(CRSClient client) {
            this.client = client;
        }
    }

    private CRSLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public static CRSLogic create(Logic logic, PssServerListenerSet listeners) {
        return new CRSLogic(logic, listeners);
    }

    /**
     * Starts a client for every import profile with CRS settings, and the poller controller. Calls
     * can only be imported where asset import runs, so without it nothing is started.
     */
    public synchronized void initialise() {
        if (logic.importLogic() == null) {
            LOG.info("CRS import not started: asset import is not available");
            return;
        }
        pollScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadUtil.NamedThreadFactory(
                new ThreadUtil.FixedThreadNamer("crs_poll_scheduler", false), true, 0));
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            for (ImportProfile profile : ctxt.db.importProfiles.findAllSortedByName()) {
                if (isCrsProfile(profile)) {
                    addCrsService(profile);
                }
            }
        }
        controller = new CRSPollerControllerImpl(logic);
        controller.start();
    }

    private static boolean isCrsProfile(ImportProfile profile) {
        return profile.getProfile() != null && profile.getProfile().crsPoller != null
                && StringUtil.isNotEmpty(profile.getAuthKey()) && StringUtil.isNotEmpty(profile.getSecret());
    }

    public synchronized void shutdown() {
        shutdown = true;
        if (controller != null) {
            controller.shutdown();
            controller = null;
        }
        if (pollScheduler != null) {
            pollScheduler.shutdownNow();
            pollScheduler = null;
        }
        for (CrsService service : services.values()) {
            service.client.shutDown();
        }
        services.clear();
        downloadQueue.clear();
    }

    /** Starts polling the CRS host of a new import profile. */
    public synchronized void addCrsService(ImportProfile profile) {
        if (pollScheduler == null || shutdown) {
            return;
        }
        try {
            String password = logic.certificateLogic().getEncryptor().decrypt(profile.getSecret());
            CRSConfig config = new CRSConfig(profile, profile.getProfile().crsPoller, profile.getAuthKey(), password);
            CrsService service = new CrsService(new CRSClient(HttpUtil.getHttpClient(), config, logic));
            CrsService old = services.put(profile.getId(), service);
            if (old != null) {
                stopService(old);
            }
            LOG.info("Starting CRS polling for import profile %s", profile.getName());
            schedulePoll(profile.getId(), service, 0);
        } catch (Throwable e) {
            LOG.error(e, "Could not start CRS polling for import profile %s", profile.getName());
            addCRSWarning();
        }
    }

    /** Stops polling the CRS host of an import profile and drops its queued calls. */
    public synchronized void deleteCrsService(ImportProfile profile) {
        CrsService service = services.remove(profile.getId());
        if (service != null) {
            LOG.info("Stopping CRS polling for import profile %s", profile.getName());
            stopService(service);
        }
    }

    /** Polls the import profile's CRS host again with the profile's current settings. */
    public synchronized void restartCrsService(ImportProfile profile) {
        deleteCrsService(profile);
        if (isCrsProfile(profile)) {
            addCrsService(profile);
        }
    }

    private void stopService(CrsService service) {
        downloadQueue.removeIf(file -> file.getCrsClient() == service.client);
        service.client.shutDown();
    }

    /** The next call to download and import, or null when none is waiting. */
    public CRSPollerDownloadFile getNextDownloadFile() {
        return downloadQueue.poll();
    }

    /** Raises the system warning that CRS polling, downloading or importing has run into trouble. */
    public void addCRSWarning() {
        logic.addWarning(new GeneralSystemWarning(UiBundle.Key.CrsWarningTitle.noArgs(), UiBundle.Key.CrsWarningDescription.noArgs()));
    }

    private void schedulePoll(Long profileId, CrsService service, long delaySecs) {
        ScheduledExecutorService scheduler = pollScheduler;
        if (scheduler == null || shutdown) {
            return;
        }
        try {
            scheduler.schedule(() -> {
                try {
                    service.client.getExecutor().execute(() -> poll(profileId, service));
                } catch (RejectedExecutionException e) {
                    // The client was shut down: its profile was deleted or changed
                }
            }, delaySecs, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            // Shutting down
        }
    }

    /**
     * Asks the host for its calls and queues the ones not yet in flight; then plans the next poll
     * while the profile still has this client.
     */
    private void poll(Long profileId, CrsService service) {
        try {
            CRSMetadata metadata = service.client.pollCRS();
            if (metadata != null) {
                Set<String> offered = new HashSet<>();
                for (Call call : metadata.getCalls()) {
                    if (StringUtil.isEmpty(call.callId)) {
                        continue;
                    }
                    offered.add(call.callId);
                    synchronized (service.inFlight) {
                        if (service.inFlight.add(call.callId)) {
                            downloadQueue.add(new CRSPollerDownloadFileImpl(call, service.client));
                        }
                    }
                }
                synchronized (service.inFlight) {
                    service.inFlight.retainAll(offered);
                }
            }
        } catch (Throwable e) {
            LOG.error(e, "Error polling CRS host");
            addCRSWarning();
        } finally {
            if (services.get(profileId) == service) {
                schedulePoll(profileId, service, POLL_INTERVAL_SECS);
            }
        }
    }
}
