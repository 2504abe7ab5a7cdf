/*
 * Owns an embedded Jetty server listening on one host and port, with a daemon thread pool and a
 * single acceptor and selector. The discovery and agent endpoints are registered as handlers on a
 * shared CommsHandlerList after construction. startup and shutdown start and stop the server, and
 * they are synchronized with each other.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

public class CommsServer {

    private static final boolean DEBUG = false;
    /**
     * getHost returns this fixed address whatever host was passed to the constructor; the
     * connector binds to the constructor's host.
     */
    private static final String CONNECT_HOST = "127.0.0.1";
    private static final String PROTOCOL = "ipv4";
    private static final Log LOG = Log.makeLog();
    private static final int MAX_SELECTORS = 1;
    private static final int MAX_ACCEPTORS = 1;

    private CommsHandlerList handlers;
    private Server server;
    ServerConnector connector;
    private boolean agentConnectionServerEnabled;
    
    public CommsServer(String host, int port, boolean agentConnectionServerEnabled) {
        this.agentConnectionServerEnabled = agentConnectionServerEnabled;
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setName("CommsServerPool");
        pool.setMinThreads(1);
        pool.setMaxThreads(256);
        // Daemon pool and scheduler threads do not keep the JVM running once the other threads
        // finish.
        pool.setDaemon(true);
        server = new Server(pool);
        server.addBean(new ScheduledExecutorScheduler("CommsServer-sch", true));
        // Fixed at one acceptor thread and one selector, so all connections share a single
        // selector.
        connector = new ServerConnector(server, MAX_SELECTORS, MAX_ACCEPTORS);
        connector.setHost(host);
        connector.setPort(port);
        server.setConnectors(new Connector[]{connector});
        handlers = CommsHandlerList.create();
        server.setHandler(handlers);
    }

    public synchronized void startup() throws IOException {
        try {
            server.start();
            // A start that throws is wrapped in IOException; isFailed covers a server that
            // returned without throwing but ended in the failed state.
            if (server.isFailed()) {
                LOG.error("Start failed");
            } else {
                LOG.info("Started %s:%s", 
                        StringUtil.defaultIfEmpty(connector.getHost(), "[All Interfaces]"),
                        connector.getLocalPort());
            }
        } catch (Exception e) {
            throw new IOException("Error starting comms server", e);
        }
    }

    public synchronized void shutdown() {
        try {
            server.stop();
        } catch (Exception e) {
            LOG.error(e, "Error stopping comms server");
        }
    }

    public void addDiscoveryDriverInstanceHandler(Discovery discovery) {
        handlers.addHandler(new DiscoveryDriverInstanceHandler("/discovery/driver", null, discovery));
    }

    public void addDiscoveryDeviceListHandler(Discovery discovery) {
        handlers.addHandler(new DiscoveryDeviceListHandler("/discovery/devices", null, discovery));
    }

    public void addAgentConnectionServerHandler(Discovery discovery) {
        // With assertions enabled, registering this handler when the feature was disabled in the
        // constructor throws AssertionError; without assertions the handler is registered anyway.
        assert(agentConnectionServerEnabled);
        handlers.addHandler(new AgentConnectionServerHandler("/devagent/open", null, discovery));
    }

    public String getProtocol() {
        return PROTOCOL;
    }

    public String getHost() {
        return CONNECT_HOST;
    }

    public int getPort() {
        // getLocalPort gives the port actually bound, which differs from the configured one when
        // port 0 was requested; before startup there is no bound port.
        return connector.getLocalPort();
    }

    public boolean isAgentConnectionServerEnabled() {
        return agentConnectionServerEnabled;
    }
}
