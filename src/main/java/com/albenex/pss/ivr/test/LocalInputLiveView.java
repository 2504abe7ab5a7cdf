/*
 * Serves live audio or video from local input channels over WebSockets on port 9090, for manual
 * testing. The constructor builds the platform and channel managers and a Jetty server on a small
 * daemon thread pool. start() must run afterwards to attach the servlet context and the connector.
 * For each upgrade request under /view/, the last path segment gives a 1-based channel number,
 * with an optional trailing "a" to pick audio. The chosen channel stream is wrapped in a
 * LiveViewAvStreamWebSocket that shares the worker group and codec manager; when no stream is
 * found, the upgrade is declined. main keeps the server up for an hour and then releases the
 * shared resources.
 */
package com.albenex.pss.ivr.test;

import com.albenex.pss.ivr.IvrChannelManager;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvSettings;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvStreamContext;
import com.albenex.pss.manager.webserver.api.live.LiveViewAvStreamWebSocket;
import com.albenex.pss.manager.webserver.api.live.LiveViewServlet;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.time.Duration;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;

public class LocalInputLiveView {

    private static final Log LOG = Log.makeLog();

    /**
     * The connector binds this port with a null host, which Jetty treats as every local interface.
     */
    private static final int LISTEN_PORT = 9090;
    
    private final IvrPlatformManager inputManager;
    private final IvrChannelManager channelManager;
    private final NioEventLoopGroup workerGroup;
    private final CodecManager codecManager;
    /**
     * Built in the constructor but given no handler or connector until start(), so it serves
     * nothing before then.
     */
    private Server webServer;    

    public LocalInputLiveView(
        NioEventLoopGroup workerGroup,
        CodecManager codecManager
        )
    {
        this.workerGroup = workerGroup;
        this.codecManager = codecManager;
        // configure is called right after construction and before the channel manager wraps this
        // platform manager.
        inputManager =  new IvrPlatformManager(workerGroup, codecManager, null, null, false);
        inputManager.configure(null, null);
        channelManager = new IvrChannelManager(inputManager, null, "z", "n", null, null, null);
        
        // Daemon threads capped at 8, so the web server alone never keeps the JVM running; the
        // name prefixes its thread names.
        var threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setMaxThreads(8);
        threadPool.setName("WebServerController");

        webServer = new Server(threadPool);
        // The second argument makes the scheduler thread a daemon as well.
        webServer.addBean(new ScheduledExecutorScheduler("WebServerController-sch", true));
        // Registers a JVM shutdown hook that stops the server.
        webServer.setStopAtShutdown(true);
    }
    
    public void start()
        throws Exception
    {
        var handler = createWebserverHandler();
        webServer.setHandler(handler);
        webServer.setConnectors(new Connector[] { createListConnector() });
        webServer.start();
    }
    
    private Handler createWebserverHandler() {
        var contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        contextHandler.addServlet(new ServletHolder(new MyWebsocketServlet()), "/view/*");
        // Installs Jetty WebSocket support into the context; the servlet registered above needs it
        // to upgrade requests.
        JettyWebSocketServletContainerInitializer.configure(contextHandler, null);
        return contextHandler;
    }

    private ServerConnector createListConnector() throws IOException {
        // One acceptor and one selector thread, both drawn from the 8-thread pool.
        var connector = new ServerConnector(webServer, 1, 1);
        connector.setHost(null);
        connector.setPort(LISTEN_PORT);
        return connector;
    }
    
    /**
     * A non-static inner class, so the creator can reach channelManager, workerGroup and
     * codecManager of the enclosing view.
     */
    private class MyWebsocketServlet extends JettyWebSocketServlet {
        private static final long serialVersionUID = 2122458494297180486L;
        
        /**
         * Filled lazily by getLogic from a servlet context attribute.
         */
        private Logic logic;
        
        @Override
        public void configure(JettyWebSocketServletFactory factory) {
            // A socket with no traffic for 5 seconds is closed.
            factory.setIdleTimeout(Duration.ofMillis(5000L));
            
            factory.setCreator(new JettyWebSocketCreator() {                
                @Override
                public Object createWebSocket(
                    JettyServerUpgradeRequest request,
                    JettyServerUpgradeResponse resp
                    )
                {
                    var playerCapabilities = LiveViewServlet.getPlayerCapabilities(request.getHttpServletRequest(), getLogic());
                    
                    var path = request.getHttpServletRequest().getRequestURI();
                    // Keeps only the last segment, e.g. /view/3a becomes 3a.
                    var lastSlash = path.lastIndexOf('/');
                    if (lastSlash != -1) {
                       path = path.substring(lastSlash + 1);
                    }
                    
                    var video = true;
                    // A trailing a selects audio: 3a leaves path 3 with video false, while 3 on
                    // its own stays video.
                    if (path.endsWith("a")) {
                        video = false;
                        path = path.substring(0, path.length() - 1);
                    }
                    // A segment that is not a number makes parseInt throw NumberFormatException.
                    var inputId = Integer.parseInt(path);
                    --inputId; // we want to map id 1 to index 0

                    var channel = channelManager.getChannel(inputId);
                    // A missing channel and a missing stream both lead to the rejection branch.
                    var stream = (channel == null) ? null :
                                 video ? channel.getLiveViewVideo() : channel.getLiveViewAudio();
                    if (stream != null) {
                        // The audio lower threshold is half the window, so 200 gives 100.
                        var audioWindowSize = 200;
                        // path is now the bare channel number without the a suffix; the settings
                        // get a window of 200 and a threshold of 100.
                        return new LiveViewAvStreamWebSocket(path, new LiveViewAvStreamContext(workerGroup, codecManager, stream, null), video,
                                new LiveViewAvSettings(5, audioWindowSize, audioWindowSize/2), playerCapabilities, null);
                    } else {
                        LOG.info("Rejected WS for path %s", path);
                        // Returning null from the creator declines the WebSocket upgrade.
                        return null;
                    }
                }
            });
        }
        
        private Logic getLogic() {
            if (logic == null) {
                // Only a non-null value is cached, so a missing attribute is looked up again on
                // the next call.
                logic = (Logic)getServletContext().getAttribute("PssResource-Logic");
            }
            return logic;
        }
    }
    
    public static void main(String[] args)
    {
        // Start as null so the finally block releases only what was actually created.
        NioEventLoopGroup workerGroup = null;
        CodecManager codecManager = null;
        try {
            workerGroup = new NioEventLoopGroup();
            codecManager = new CodecManager(1, OsUtil.getCodecServerExe(), OsUtil.getRedactionFontDir(), null, false);
            var server = new LocalInputLiveView(workerGroup, codecManager);
            server.start();
            // Server threads are daemons, so the main thread sleeps 3,600,000 ms (one hour) to
            // keep the JVM alive.
            Thread.sleep(3600000);
        } catch (Throwable t) {
            LOG.error(t, "Error in MJPRG live view");
        } finally {
            LOG.info("Stopped");
            if (workerGroup != null) {
                workerGroup.shutdownGracefully();
            }
            if (codecManager != null) {
                codecManager.close();
            }
        }
    }
}
