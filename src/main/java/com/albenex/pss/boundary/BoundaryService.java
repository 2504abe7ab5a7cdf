package com.albenex.pss.boundary;

import com.albenex.pss.boundary.api.BoundaryServiceClient;
import com.albenex.pss.manager.model.GridCoreSettings;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.util.List;

/**
 * The core's handle on the boundary service, the separate service that devices outside the
 * network reach (through the external API address) and that joins the grid as a worker. The core
 * talks to it over HTTPS on its internal listen address (see {@link #getClient()}), and it reports
 * errors back over the grid link. Where it listens for devices is given at construction.
 * <p>
 * This class keeps the service's settings and state (running, shutting down, the last error) for
 * the grid logic.
 */
public class BoundaryService {

    private static final Log LOG = Log.makeLog();

    private final InitSettings initSettings;
    private final GridCoreSettings masterSettings;
    private final String listenAddress;
    private final int listenPort;
    private volatile boolean shuttingDown;
    private volatile boolean shutdown;
    private volatile BoundaryServiceError lastError;
    private volatile String lastErrorDetails;

    public BoundaryService(InitSettings initSettings, GridCoreSettings masterSettings, String listenAddress, int listenPort) {
        this.initSettings = initSettings;
        this.masterSettings = masterSettings;
        this.listenAddress = listenAddress;
        this.listenPort = listenPort;
        LOG.info("Boundary service to listen on %s:%s (internal %s:%s)", listenAddress, listenPort,
            initSettings.getBoundaryServiceInternalListenAddress(), initSettings.getBoundaryServiceInternalListenPort());
    }

    /**
     * The address devices use to reach the boundary service: the public address of the external
     * API, or else one made from its listen address; null when neither is configured.
     */
    public static URI getPublicUri(WebServerConfig config) {
        if (config == null) {
            return null;
        }
        List<PublicAddressConfig> emapi = config.getEmapiOnlyPublicAddresses();
        for (PublicAddressConfig pa : emapi) {
            if (StringUtil.isNotEmpty(pa.url)) {
                return URI.create(pa.url.trim());
            }
        }
        ListenAddressConfig la = config.getEmapiListenAddressIfAny();
        if (la != null && StringUtil.isNotEmpty(la.host)) {
            return URI.create(WebServerConfig.getWebUri(la.host, la.port, la.useSsl));
        }
        return null;
    }

    /** A client for the service's internal API. */
    public BoundaryServiceClient getClient() {
        return new BoundaryServiceClient(initSettings.getBoundaryServiceInternalListenAddress(),
            initSettings.getBoundaryServiceInternalListenPort());
    }

    public String getListenAddress() {
        return listenAddress;
    }

    public int getListenPort() {
        return listenPort;
    }

    public GridCoreSettings getMasterSettings() {
        return masterSettings;
    }

    /** Records and logs an error the service reported over the grid link. */
    public void handleErrorFromGrid(BoundaryServiceError error, String details) {
        lastError = error == null ? BoundaryServiceError.UnknownError : error;
        lastErrorDetails = details;
        LOG.error("Boundary service reported %s: %s", lastError, details);
    }

    public BoundaryServiceError getLastError() {
        return lastError;
    }

    public String getLastErrorDetails() {
        return lastErrorDetails;
    }

    /** The server is going down: errors from now on are expected. */
    public void shuttingDown() {
        shuttingDown = true;
    }

    public boolean isShuttingDown() {
        return shuttingDown;
    }

    public void shutdown() {
        shuttingDown = true;
        shutdown = true;
        LOG.info("Boundary service stopped");
    }

    public boolean isShutdown() {
        return shutdown;
    }
}
