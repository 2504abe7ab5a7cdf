package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData;
import com.albenex.pss.manager.model.vds.proxy.WebSessionSetupRequest;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The session of a site that is logged in to this (central) server. Requests for the site are
 * queued here as {@link VdsClientEvent}s; the site collects them with {@link #takeEvents(long)}
 * when it polls and answers them through {@link #eventResponse(long, VdsClientEventResponse)}.
 * A session that is torn down (logout, replaced by a new login, expired) answers every open
 * and later request with "client offline".
 */
public class VdsClientSession {
    private static final Log LOG = Log.makeLog();

    private final VdsSiteController site;
    private final String sessionId = UUID.randomUUID().toString();
    private final Date started = new Date();
    private final Map<Long, VdsClientEvent> events = new LinkedHashMap<>();
    private final List<VdsClientEvent> queued = new ArrayList<>();
    private volatile long lastTouched = System.currentTimeMillis();
    private volatile boolean synchronised;
    private volatile boolean tornDown;
    private volatile String upgradeStatus;
    private volatile GenerateKeySpecAdto vmCaKeySpec;
    private volatile VdsSiteConfigReplicationManager.SessionReplicationState replicationState;
    private volatile VdsReplicationIdleTracker replicationIdleTracker;
    private final java.util.concurrent.atomic.AtomicLong bytesTransferred = new java.util.concurrent.atomic.AtomicLong();

    public VdsClientSession(VdsSiteController site) {
        this.site = site;
    }

    public VdsSiteController getSite() {
        return site;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Date getStarted() {
        return started;
    }

    public void touch() {
        lastTouched = System.currentTimeMillis();
    }

    public long getLastTouched() {
        return lastTouched;
    }

    /**
     * True when the site has not been heard from for longer than the timeout.
     */
    public boolean isExpired(long timeoutMs) {
        return System.currentTimeMillis() - lastTouched > timeoutMs;
    }

    public boolean isTornDown() {
        return tornDown;
    }

    /**
     * True once the site finished its initial synchronisation and the session is still live.
     */
    public boolean checkSynchronised() {
        return synchronised && !tornDown;
    }

    public void setSynchronised(boolean synchronised) {
        this.synchronised = synchronised;
    }

    public String getUpgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(String upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public GenerateKeySpecAdto getVmCaKeySpec() {
        return vmCaKeySpec;
    }

    public void setVmCaKeySpec(GenerateKeySpecAdto vmCaKeySpec) {
        this.vmCaKeySpec = vmCaKeySpec;
    }

    public VdsSiteConfigReplicationManager.SessionReplicationState getReplicationState() {
        return replicationState;
    }

    public void setReplicationState(VdsSiteConfigReplicationManager.SessionReplicationState replicationState) {
        this.replicationState = replicationState;
    }

    public VdsReplicationIdleTracker getReplicationIdleTracker() {
        return replicationIdleTracker;
    }

    public void setReplicationIdleTracker(VdsReplicationIdleTracker replicationIdleTracker) {
        this.replicationIdleTracker = replicationIdleTracker;
    }

    /**
     * Counts bytes the site sent or fetched in this session, for the connection history.
     */
    public void addBytesTransferred(long bytes) {
        bytesTransferred.addAndGet(bytes);
    }

    /**
     * The bytes counted since the last call.
     */
    public long takeBytesTransferred() {
        return bytesTransferred.getAndSet(0);
    }

    // ----------------------------------------------------------------------------------------
    // event queue
    // ----------------------------------------------------------------------------------------

    /**
     * Queues an event; false (and the event completed as offline) when the session is gone.
     */
    public boolean post(VdsClientEvent event) {
        synchronized (events) {
            if (!tornDown) {
                events.put(event.getId(), event);
                queued.add(event);
                events.notifyAll();
                return true;
            }
        }
        event.complete(VdsClientEventResponse.clientOffline());
        return false;
    }

    /**
     * Queues an event and waits up to timeoutMs for the site's answer.
     */
    public VdsClientEventResponse send(VdsClientEvent.Type type, Object payload, long timeoutMs) {
        VdsClientEvent event = new VdsClientEvent(type, payload, null);
        if (!post(event)) {
            return event.getResult();
        }
        VdsClientEventResponse response = event.await(timeoutMs);
        synchronized (events) {
            events.remove(event.getId());
            queued.remove(event);
        }
        return response;
    }

    private boolean postAsync(VdsClientEvent.Type type, Object payload, Consumer<VdsClientEvent> callback) {
        return post(new VdsClientEvent(type, payload, callback));
    }

    /**
     * The events queued since the last call, waiting up to waitMs for one to arrive. Empty when
     * none came or the session is gone.
     */
    public List<VdsClientEvent> takeEvents(long waitMs) throws InterruptedException {
        touch();
        long end = System.currentTimeMillis() + waitMs;
        synchronized (events) {
            while (queued.isEmpty() && !tornDown) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                events.wait(left);
            }
            List<VdsClientEvent> out = new ArrayList<>(queued);
            queued.clear();
            return out;
        }
    }

    /**
     * The site's answer to the event with the given id; false when no such event is open.
     */
    public boolean eventResponse(long eventId, VdsClientEventResponse response) {
        touch();
        VdsClientEvent event;
        synchronized (events) {
            event = events.remove(eventId);
        }
        if (event == null) {
            LOG.info("Site %s answered unknown event %d", site.getName(), eventId);
            return false;
        }
        return event.complete(response);
    }

    /**
     * Ends the session: every open event is answered "client offline" and later posts fail.
     */
    public void tearDown() {
        List<VdsClientEvent> open;
        synchronized (events) {
            if (tornDown) {
                return;
            }
            tornDown = true;
            synchronised = false;
            open = new ArrayList<>(events.values());
            events.clear();
            queued.clear();
            events.notifyAll();
        }
        for (VdsClientEvent e : open) {
            e.complete(VdsClientEventResponse.clientOffline());
        }
    }

    // ----------------------------------------------------------------------------------------
    // requests to the site
    // ----------------------------------------------------------------------------------------

    /**
     * Asks the site to start an export (an ExportRequest) and waits for its acceptance.
     */
    public VdsClientEventResponse requestClientExport(Object exportRequest, long timeoutMs) {
        return send(VdsClientEvent.Type.EXPORT_REQUEST, exportRequest, timeoutMs);
    }

    /**
     * Sends a configuration chunk; the callback runs when the site has applied it.
     */
    public boolean sendConfiguration(Object configurationMetadata, Consumer<VdsClientEvent> callback) {
        return postAsync(VdsClientEvent.Type.CONFIGURATION, configurationMetadata, callback);
    }

    public VdsClientEventResponse initiateUpgrade(PlatformChangeRequestSubmission submission, long timeoutMs) {
        return send(VdsClientEvent.Type.PLATFORM_CHANGE_REQUEST, submission, timeoutMs);
    }

    public boolean initiateUpgradeAsync(PlatformChangeRequestSubmission submission, Consumer<VdsClientEvent> callback) {
        return postAsync(VdsClientEvent.Type.PLATFORM_CHANGE_REQUEST, submission, callback);
    }

    public boolean sendProxyHttp(VdsProxyHttpData data, Consumer<VdsClientEvent> callback) {
        return postAsync(VdsClientEvent.Type.PROXY_HTTP, data, callback);
    }

    /**
     * Asks the site to set up a web session for a user; a successful answer is a
     * {@link VdsWebSessionSetupResult} carrying the session cookies.
     */
    public VdsClientEventResponse setupSiteWebSession(WebSessionSetupRequest request, long timeoutMs) {
        return send(VdsClientEvent.Type.WEB_SESSION_SETUP, request, timeoutMs);
    }

    /**
     * Tells the site that everything it replicated up to the given sequence has been taken in.
     */
    public void sendMetadataAndFootageReplicationIdle(Integer seq) {
        postAsync(VdsClientEvent.Type.REPLICATION_IDLE, seq, null);
    }

    /**
     * Pushes the central view of a device back to the site the device info came from.
     */
    public void updateSiteDevice(String did, boolean elsewhere, String notes, Date notesChangedTime, Date forgottenTime,
            Date forceUnassignTime, Boolean serviceRequired, Date serviceRequiredStatusChangedTime) {
        SiteDeviceUpdate u = new SiteDeviceUpdate();
        u.did = did;
        u.elsewhere = elsewhere;
        u.notes = notes;
        u.notesChangedTime = notesChangedTime;
        u.forgottenTime = forgottenTime;
        u.forceUnassignTime = forceUnassignTime;
        u.serviceRequired = serviceRequired;
        u.serviceRequiredStatusChangedTime = serviceRequiredStatusChangedTime;
        postAsync(VdsClientEvent.Type.UPDATE_DEVICE, u, null);
    }

    public void updateSiteDockController(String did, boolean elsewhere, Date forgetTime) {
        SiteDockControllerUpdate u = new SiteDockControllerUpdate();
        u.did = did;
        u.elsewhere = elsewhere;
        u.forgetTime = forgetTime;
        postAsync(VdsClientEvent.Type.UPDATE_DOCK_CONTROLLER, u, null);
    }

    /** Payload of {@link VdsClientEvent.Type#UPDATE_DEVICE}. */
    public static class SiteDeviceUpdate {
        public String did;
        public boolean elsewhere;
        public String notes;
        public Date notesChangedTime;
        public Date forgottenTime;
        public Date forceUnassignTime;
        public Boolean serviceRequired;
        public Date serviceRequiredStatusChangedTime;
    }

    /** Payload of {@link VdsClientEvent.Type#UPDATE_DOCK_CONTROLLER}. */
    public static class SiteDockControllerUpdate {
        public String did;
        public boolean elsewhere;
        public Date forgetTime;
    }

    @Override
    public String toString() {
        return "VdsClientSession[" + site.getName() + " " + sessionId + "]";
    }
}
