/*
 * Tracks which devices are live streaming and hands out temporary access URLs for their live view
 * and location view. On a DB core node, initialise registers a listener that keeps a
 * StreamingState per device and, on each start or stop, refreshes both link types with a long or
 * short validity, fires a stream event and adjusts a metric counter. The URL getters reuse a
 * device's existing link or create one, owned by the optional anonymous audit user loaded in
 * initialise. initialise must run before the getters; shutdown drops the state map and unregisters
 * the listener.
 */
package com.albenex.pss.manager.logic.streaming;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TemporaryAccessUrl.AccessUrlType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.Log;

import java.util.HashMap;

/**
 * Manages streaming links and status.
 */
public class StreamingLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();

    /**
     * Filled only by the listener, so on nodes that are not DB core it stays empty and both URL
     * getters return null.
     */
    private HashMap<DeviceController, StreamingState> streamingDevices = new HashMap<>();
    private DeviceUpdateListener deviceUpdateListener;
    private long liveViewLinkActiveTimeout;

    private long liveViewLinkInactiveTimeout;

    private AuditUser anonAuditUser;

    public StreamingLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    public void initialise() {
        var messageWaitTime = getInitSettings().getNotificationsWaitTime();
        // 30 days is 2,592,000,000 ms; links get this validity while a device streams.
        liveViewLinkActiveTimeout = 1000L * 60 * 60 * 24 * 30; // 30 days
        // E.g. a wait time of 10 s gives 15,000 ms, the validity applied to links once streaming
        // stops.
        liveViewLinkInactiveTimeout = 1000L * messageWaitTime + 5000; // notification wait time plus 5 seconds

        // Only the DB core node tracks streaming, so the state map and the events exist only
        // there.
        if (logic.gridLogic().isDbCore()) {
            LOG.info("Initialising Streaming Logic.");

            // Listen for devices streaming
            deviceUpdateListener = new DeviceUpdateListener();
            logic.addServerListener(deviceUpdateListener);
        }

        // Runs on every node, since the URL getters and hasActiveStreamUrl use the audit user
        // whether or not this node tracks streaming.
        initAnonAuditUser();
    }

    void initAnonAuditUser() {
        // If no anonymous access user is configured, anonAuditUser stays null and links are looked
        // up and created with null; the commit is reached in both cases and keeps a newly created
        // audit user.
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
            var anonAccessAuditUser = getInitSettings().getAnonAccessAuditUser();
            if (anonAccessAuditUser != null) {
                PssUserOrGroup pssUser = PssUserOrGroup.user(Credentials.forAppUser(anonAccessAuditUser), null);
                anonAuditUser = ctxt.db.auditUsers.findOrCreate(pssUser, null);
            }
            ctxt.commit();
        }
    }

    /**
     * The listener exists only if initialise ran on a DB core node, hence the null check.
     */
    public void shutdown() {
        streamingDevices = null;

        if (deviceUpdateListener != null)
            logic.removeServerListener(deviceUpdateListener);
    }

    public StreamingState getStreamingState(DeviceController controller) {
        return streamingDevices.get(controller);
    }

    /** Returns null if device isn't streaming, or create a temporary token */
    public String getStreamUrl(DeviceController controller) {
        // Looks up the controller's existing LIVE_VIEW link first, so repeated calls return the
        // same URL, and only creates one with the 30-day validity when none is found.
        var state = getStreamingState(controller);
        if (state != null && state.streaming) {
            TemporaryAccessUrl url = logic.ephemeralAccessUrlStore() //
                .getForController(controller, AccessUrlType.LIVE_VIEW, anonAuditUser);
            if (url == null) {
                url = logic.ephemeralAccessUrlStore() //
                    .createUrl(AccessUrlType.LIVE_VIEW, controller.getDevice(), anonAuditUser, liveViewLinkActiveTimeout);
            }

            return logic.getWebServerController().getServerUri("/access/" + url.getUrlPath());
        }
        return null;
    }

    /**
     * Same flow as getStreamUrl, but for LOCATION_LIVE_VIEW links.
     */
    public String getLocationUrl(DeviceController controller) {
        var state = getStreamingState(controller);
        if (state != null && state.streaming) {
            TemporaryAccessUrl url = logic.ephemeralAccessUrlStore() //
                    .getForController(controller, AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser);
            if (url == null) {
                url = logic.ephemeralAccessUrlStore() //
                        .createUrl(AccessUrlType.LOCATION_LIVE_VIEW, controller.getDevice(), anonAuditUser, liveViewLinkActiveTimeout);
            }

            return logic.getWebServerController().getServerUri("/access/" + url.getUrlPath());
        }
        return null;
    }

    public TemporaryAccessUrl getTemporaryAccessUrlForPath(String urlPath) {
        return logic.ephemeralAccessUrlStore().getForPath(urlPath);
    }

    public String createAuthTokenForAccessUrl(TemporaryAccessUrl accessUrl) {
        return logic.ephemeralAccessUrlStore().createAuthToken(accessUrl);
    }


    /**
     * Unlike getStreamUrl this ignores streaming state, so a link still inside its short validity
     * after streaming stopped counts as active.
     */
    public boolean hasActiveStreamUrl(DeviceController controller) {
        TemporaryAccessUrl url = logic.ephemeralAccessUrlStore() //
                .getForController(controller, AccessUrlType.LIVE_VIEW, anonAuditUser);
        return url != null;
    }

    /**
     * Class which listens out for device information updates and tracks when devices start and stop streaming.
     */
    private class DeviceUpdateListener implements PssServerListener.DeviceListener {
        @Override
        public void deviceUpdated(DeviceController controller) {
            // The first update seen for a controller creates its state, which is then kept in the
            // map.
            var state = streamingDevices.get(controller);
            if (state == null) {
                streamingDevices.put(controller, state = new StreamingState());
            }

            // See if we just started streaming, or we weren't streaming before
            if (controller.canLiveStream()) {
                // Acts only on a transition into streaming, so repeated updates from a device
                // already marked streaming refresh nothing and fire no events.
                if (!state.streaming && state.lastStreamingStopped >= state.lastStreamingStarted) {
                    // Check if links exist, and create new ones if they don't. If they do exist, update them so they're still valid
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LIVE_VIEW, anonAuditUser, liveViewLinkActiveTimeout);
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser, liveViewLinkActiveTimeout);

                    state.streamingStart();
                    LOG.info("Device '%s' started streaming", controller.getDevice().getDisplayId());
                    listeners.fireDeviceStreamStarted(controller);
                    updateMetrics(true);
                }
            } else {
                // Mirrors the start branch: links are not deleted but given the short inactive
                // validity, so they lapse soon after streaming ends unless streaming restarts.
                if (state.streaming && state.lastStreamingStarted > state.lastStreamingStopped) {
                    // If we aren't streaming, use short timeout
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LIVE_VIEW, anonAuditUser, liveViewLinkInactiveTimeout);
                    logic.ephemeralAccessUrlStore().checkAndRefreshLinks(controller.getDevice(), AccessUrlType.LOCATION_LIVE_VIEW, anonAuditUser, liveViewLinkInactiveTimeout);

                    state.streamingStop();
                    LOG.info("Device '%s' stopped streaming", controller.getDevice().getDisplayId());
                    listeners.fireDeviceStreamStopped(controller);
                    updateMetrics(false);
                }
            }
        }

        private void updateMetrics(boolean streaming) {
            DependencyResolver dependencyResolver = logic.dependencyResolver();
            // Without a dependency resolver the metric update is skipped silently.
            if (dependencyResolver == null) return;
            MetricsRecorder metricsRecorder = dependencyResolver.getInstanceOf(MetricsRecorder.class);

            final String metricName = "device.streaming";
            if (streaming) {
                metricsRecorder.incrementCounter(metricName);
            } else {
                // Adding -1 on stop to the +1 on start makes the counter's value the number of
                // devices this listener currently sees streaming.
                metricsRecorder.incrementCounter(metricName, -1.);
            }
        }

    }
}
