/*
 * Simulates a fleet of dock controllers and their attached recording devices, each driven by its
 * own DevAgent against one server, to load-test that server and measure its behaviour. run() reads
 * a JSON config and either builds the whole fleet (fireAtWill) or, with extra arguments, only
 * streams live video for one agent id. All agents share one single-threaded scheduler, one Jetty
 * HTTP client and one WebSocket client, and they write streaming statistics and touch-assign
 * timings into shared lists and counters on the outer instance. printDockStates reports those
 * figures periodically. Each device uploads generated GPS, event-log and video files at a
 * throttled rate, and any agent can be asked by the server to open a live WebSocket stream.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.devAgent.DevAgent;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceChargeStatus;
import com.albenex.devAgent.DevAgentDeviceConfig;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFactory;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentListener;
import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.impl.dto.DeviceAssignmentConfigurationDto;
import com.albenex.devAgent.impl.dto.ExternalAgentHardwareDto;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceUiSchemaVersionAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DiscoveryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssBleCapabilitiesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssDeviceMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssLcdCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssWirelessCapabilitiesAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.ws.rs.core.UriBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * An agent that generates fake data for testing purposes.
 */
public class LowOrbitAgentCannon
{
    /**
     * Shared by the outer class and every inner and nested class, including the per-agent Logger.
     */
    private static final Log LOG = Log.makeLog();
    /**
     * Produces names such as yyyy-MM-dd, then a literal T, then HHmmss.SSS; used as the base name
     * for each device's generated files.
     */
    private static final DateTimeFormatter DT_FORMAT = new DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd").appendLiteral('T')
        .appendPattern("HHmmss.SSS")
        .toFormatter();
    private static final String HTTPS_PREFIX = "https";

    /**
     * Kept statically so that startLiveStreaming can pass the same config file to a child process
     * it launches.
     */
    private static String configPath;

    /**
     * Used for random dock and user choices in doRfidAssignments and for random delays between
     * feathered start batches.
     */
    Random random = new Random();
    private final LoacConfig config;
    private final URI serverUri;
    /**
     * Single-threaded, so every agent, scheduled task, chunked upload and stream source swap runs
     * one at a time on this thread.
     */
    private ScheduledExecutorService executor;
    private ContextHttpClient httpClient;
    /**
     * Start of the rolling window of agents that makeAgentsWork sends to work next.
     */
    private int index = 0;
    private WebSocketClient wsClient;
    /**
     * The six lists below each gain one entry per streaming statistics callback from TestStreamer;
     * printDockStates averages them.
     */
    private final ArrayList<Double> vFpsList = new ArrayList<>();
    private final ArrayList<Double> aFpsList = new ArrayList<>();
    private final ArrayList<Long> vDurationList = new ArrayList<>();
    private final ArrayList<Long> aDurationList = new ArrayList<>();
    private final ArrayList<Long> vDropList = new ArrayList<>();
    private final ArrayList<Long> aDropList = new ArrayList<>();
    /**
     * Whole video files held in memory; devices pick one by index, round robin.
     */
    private final ArrayList<byte[]> videoDataList = new ArrayList<>();
    /**
     * Whole stream source files held in memory; each streaming device replays one of them by
     * index.
     */
    private final ArrayList<byte[]> streamDataList = new ArrayList<>();
    /**
     * Maps an operator name of the form operator-<id> to the time in ms when a touch assign for it
     * was sent; setFullConfig removes the entry when the matching assignment arrives.
     */
    private final HashMap<String, Long> pendingTouchAssigns = new HashMap<>();
    /**
     * Starts at Long.MAX_VALUE, so the summary shows that value until the first assignment is
     * timed.
     */
    private long minAssignmentTime = Long.MAX_VALUE;
    private long maxAssignmentTime = 0;
    /**
     * Count and summed duration of timed assignments; their quotient gives the average in
     * printDockStates.
     */
    private final MutableInt assignments = new MutableInt(0);
    private final MutableLong totalAssignmentTime = new MutableLong(0);

    public LowOrbitAgentCannon(LoacConfig config, URI serverUri)
    {
        this.config  = config;
        this.serverUri = serverUri;
    }

    /**
     * Loads the media, builds the shared clients, creates docks and devices in order, starts them
     * at once or in batches, then schedules the periodic tasks. Every agent must be constructed
     * before any dock starts, because a dock registers the devices attached to it only when it
     * starts.
     */
    private void fireAtWill() throws Exception
    {
        if (config.device.videos > 0)
        {
            loadVideoData();
        }
        
        if (config.device.streamCount > 0)
        {
            loadStreamData();
        }
        
        // Must exist before any agent starts, since agents, uploads and periodic tasks are all
        // scheduled on it.
        executor = new ScheduledThreadPoolExecutor(1);

        // One extra selector for every 50 devices.
        int selectors = 1 + config.device.count / 50;
        // Example: 120 devices give 1 + 120/50 = 3 selectors and a pool of 33 threads.
        int maxThreads = 30 + selectors;
        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        ClientConnector clientConnector = new ClientConnector();
        clientConnector.setSelectors(selectors);
        clientConnector.setSslContextFactory(sslContextFactory);
        HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        httpClient = ContextHttpClient.create(transport);
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMaxThreads(maxThreads);
        threadPool.setName("devAgent");
        httpClient.setExecutor(threadPool);
        // Base the number of client connections allowed based on the number of devices there will be.
        httpClient.setMaxConnectionsPerDestination(1 + config.device.count * 3);
        // With 120 devices, up to 361 connections and 340 queued requests per destination are
        // allowed.
        httpClient.setMaxRequestsQueuedPerDestination(config.device.count * 2 + 100);
        // Connections idle longer than this are closed by the client.
        long idleTimeout = 71000; /*71s*/
        httpClient.setIdleTimeout(idleTimeout);
        httpClient.start();
        // Shared by every TestStreamer in this process.
        wsClient = new WebSocketClient();
        wsClient.start();

        List<TestAgent> testAgents = new ArrayList<>();
        List<TestAgent> docks = new ArrayList<>();
        TestDock dock  = null;
        int dockIndex = 1;
        int devIndex = 1;
        String dockBaseDid = "";
        int streamCounter = 0;
        
        // Example with devicesPerDock 4 and base id B: i = 0 creates dock B1_dc and devices B1_1d
        // to B1_4d, and i = 4 creates dock B2_dc. Only the agents built at i = 0 (the first dock
        // and first device) get a logging DevAgent logger.
        for (int i=0; i<config.device.count; i++)
        {
            // A dock is created first, then the subsequent config.device.devicesPerDock
            // devices are attached to it.
            if (i % config.device.devicesPerDock == 0)
            {
                dockBaseDid = config.device.baseDid + dockIndex++;
                dock = new TestDock(dockBaseDid + "_dc", i == 0 );
                testAgents.add(dock);
                docks.add(dock);
                devIndex = 1;
            }
            
            // Video files are handed out round robin: with 3 files, devices 0, 1, 2, 3 get files
            // 0, 1, 2, 0; -1 means no video was loaded.
            int videoDataIndex = -1;
            if (!videoDataList.isEmpty())
            {
                videoDataIndex = i % videoDataList.size();
            }
            
            // The first streamCount devices stream; their own counter cycles through the stream
            // files, so only streaming devices advance the index.
            boolean isStreaming = i < config.device.streamCount;
            int streamDataIndex = -1;
            if (isStreaming && !streamDataList.isEmpty())
            {
                streamDataIndex = streamCounter % streamDataList.size();
            }
            
            if (isStreaming)
            {
                streamCounter++;
            }
            // The constructor attaches the device to the current dock, so the dock's list is
            // complete before the dock is started.
            TestDevice device = new TestDevice(dockBaseDid + "_" + devIndex++ + "d",
                config.device.type, dock, i == 0, isStreaming, videoDataIndex, streamDataIndex);
            testAgents.add(device);
        }

        // The testAgents list has each dock ahead of its devices, so both start paths start a dock
        // before its devices.
        if (config.feathering == null)
        {
            // Without feathering, start all agents at once.
            startAgents(testAgents);
        }
        else
        {
            // Starts the first batch on the scheduler thread; each batch schedules the next one
            // itself.
            executor.execute(() -> startDevicesSteady(executor, testAgents, 0));
        }

        // Scheduled at once in either case, so periodic work can begin while feathered agents are
        // still starting.
        scheduleWorkTasksIfRequired(testAgents, docks);
    }

    /**
     * Falls back to the single path setting when no path list is given; throws on the first file
     * that does not exist, which stops fireAtWill before any agent is built.
     */
    private void loadVideoData() throws IOException
    {
        if (CollectionUtil.isEmpty(config.video.paths))
        {
            config.video.paths = CollectionUtil.list(config.video.path);
        }
        
        for (String path : config.video.paths)
        {
            File f = new File(path);
            if (!f.exists())
            {
                throw new IOException("Video file '" +path+ "' not found");
            }

            byte[] parsedVideoData = IoUtil.readFile(f);
            LOG.info("Video file %s is %s bytes long", f, parsedVideoData.length);
            videoDataList.add(parsedVideoData);   
        }
    }
    
    /**
     * Same rules as loadVideoData, using the stream path settings; the IOException message still
     * names a video file.
     */
    private void loadStreamData() throws IOException
    {
        if (CollectionUtil.isEmpty(config.video.streamPaths))
        {
            config.video.streamPaths = CollectionUtil.list(config.video.streamPath);
        }
        
        for (String streamPath : config.video.streamPaths)
        {
            File f = new File(streamPath);
            if (!f.exists())
            {
                throw new IOException("Video file '" +streamPath+ "' not found");
            }

            byte[] parsedStreamData = IoUtil.readFile(f);
            LOG.info("Stream file %s is %s bytes long", f, parsedStreamData.length);
            streamDataList.add(parsedStreamData);
        }
    }

    /**
     * Entry point for a streaming-only process, where fireAtWill never runs, so the scheduler and
     * WebSocket client are created here instead. The streamer always replays stream file 0.
     */
    private void startStreaming(String did) throws Exception
    {
        if (config.device.streamCount > 0)
        {
            executor = new ScheduledThreadPoolExecutor(1);

            wsClient = new WebSocketClient();
            wsClient.start();

            loadStreamData();
            LOG.info("Starting streaming for device '%s' to URI: %s ...", did, serverUri);
            TestStreamer streamer = new TestStreamer(did, serverUri);
            streamer.start();
        }
        else
        {
            LOG.warn("No streams defined in the config");
        }
        
    }

    /**
     * Starts agents in list order; used when no feathering is configured.
     */
    private void startAgents(List<TestAgent> testAgents)
    {
        for (TestAgent a : testAgents)
        {
            a.start();
        }
    }

    /**
     * Each task is optional and runs on the shared single-threaded scheduler, so a slow task
     * delays agent work.
     */
    private void scheduleWorkTasksIfRequired(List<TestAgent> testAgents, List<TestAgent> docks)
    {
        if (config.logStateTimeSeconds > 0)
        {
            // First report is immediate, then one every logStateTimeSeconds.
            executor.scheduleAtFixedRate(
                () -> printDockStates(testAgents),
                0,
                config.logStateTimeSeconds,
                TimeUnit.SECONDS
            );
        }

        if (config.device.doWork)
        {
            // First run one minute after start, then every minute.
            executor.scheduleAtFixedRate(
                () -> makeAgentsWork(testAgents),
                1,
                1,
                TimeUnit.MINUTES
            );
        }
        if (config.device.rfidWork != null)
        {
            // The initial delay is configured in seconds and converted to ms so that both values
            // share the millisecond unit of frequencyMs.
            executor.scheduleAtFixedRate(
                () -> doRfidAssignments(docks, config.device.rfidWork),
                config.device.rfidWork.initialDelaySeconds * 1000L,
                config.device.rfidWork.frequencyMs,
                TimeUnit.MILLISECONDS
            );

        }
    }
    
    /**
     * Sends a tenth of the agents to work per call, starting at index and wrapping round the list;
     * docks in the window are skipped. Example: 55 agents give windows of 5 (0 to 4, then 5 to 9,
     * and so on). With fewer than 10 agents the window is empty and nothing works.
     */
    private void makeAgentsWork(List<TestAgent> testAgents)
    {
        int agentSize = testAgents.size();
        for (int i=index; i<index+agentSize/10; i++)
        {
            TestAgent agent = testAgents.get(i % agentSize);
            if(agent instanceof TestDevice testAgent)
            {
                testAgent.doWork();
            }
        }

        // Moves the window on and wraps it so the next call continues where this one stopped.
        index = (index+agentSize/10) % agentSize;
    }

    /**
     * Called with the dock list, so each run picks one random dock and sends simultaneousScans
     * touch assigns through it, each for a random user id in [0, users). Sending the same id twice
     * in a run overwrites the earlier timestamp, so timing is measured from the last send.
     */
    private void doRfidAssignments(List<TestAgent> testAgents,
            LoacConfig.LoacDeviceConfig.RfidWorkConfig rfidWorkConfig)
    {
        int number = random.nextInt( 0, testAgents.size());
        TestAgent agent = testAgents.get(number);

        for (int j=0;j<rfidWorkConfig.simultaneousScans;j++)
        {
            int id = random.nextInt( 0, rfidWorkConfig.users);
            agent.agent.sendTouchAssign(agent.agentId, rfidWorkConfig.idPrefix + id);
            // This key must match the operator name the server returns in the assignment, where
            // setFullConfig looks it up.
            pendingTouchAssigns.put("operator-" + id, System.currentTimeMillis());
        }
    }

    /**
     * Starts agents index to finalIndex-1 and reschedules itself after a random 0 to
     * feathering.time ms delay. Example: 25 agents in batches of 10 start as 0 to 9, 10 to 19,
     * then 20 to 24, after which finalIndex equals the size and scheduling stops.
     */
    private void startDevicesSteady(ScheduledExecutorService executor, List<TestAgent> agents, int index)
    {
        assert config.feathering != null;
        
        LOG.info("Starting another %d devices", config.feathering.count);
        int finalIndex = Math.min(index + config.feathering.count, agents.size());
        for (int i=index; i<finalIndex; i++)
        {
            agents.get(i).start();
        }


        if (agents.size() != finalIndex)
        {
            // Runs on the scheduler thread, so batches never overlap.
            executor.schedule(
                ()->
                {
                    startDevicesSteady(executor, agents, finalIndex);
                },
                random.nextInt(config.feathering.time),
                TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Logs state counts, averages of streaming statistics and assignment timings. Agents whose
     * state is still null, having reported nothing yet, are left out of every count.
     */
    private void printDockStates(List<TestAgent> agents)
    {
        int connectedCount = 0;
        int connectingCount = 0;
        int disconnectedCount = 0;
        int idleCount = 0;
        for (TestAgent agent : agents)
        {
            if (agent.state == null)
            {
                continue;
            }

            switch (agent.state)
            {
                case CONNECTED -> connectedCount++;
                case CONNECTING -> connectingCount++;
                case DISCONNECTED -> disconnectedCount++;
                case IDLE -> idleCount++;
            }
        }

        LOG.info("Agent States:");
        LOG.info("IDLE: %d", idleCount);
        LOG.info("CONNECTED: %d", connectedCount);
        LOG.info("CONNECTING: %d", connectingCount);
        LOG.info("DISCONNECTED: %d", disconnectedCount);
        // Each average is -1.0 while its list is empty.
        LOG.info("Streaming summary - vfps: %.2f, afps: %.2f, vdur: %s, adur: %s, vdrop: %s, adrop: %s",
            vFpsList.isEmpty() ? -1.0 : vFpsList.stream().mapToDouble(d -> d).average().orElse(-1.0),
            aFpsList.isEmpty() ? -1.0 : aFpsList.stream().mapToDouble(d -> d).average().orElse(-1.0),
            vDurationList.isEmpty() ? -1.0 : vDurationList.stream().mapToLong(l -> l).average().orElse(-1.0),
            aDurationList.isEmpty() ? -1.0 : aDurationList.stream().mapToLong(l -> l).average().orElse(-1.0),
            vDropList.isEmpty() ? -1.0 : vDropList.stream().mapToLong(l -> l).average().orElse(-1.0),
            aDropList.isEmpty() ? -1.0 : aDropList.stream().mapToLong(l -> l).average().orElse(-1.0));

        // Integer division in ms, e.g. 5 assignments totalling 1234 ms give 246ms.
        String avgAssignmentStr = assignments.intValue() <= 0 ? "n/a"
            : totalAssignmentTime.longValue() / assignments.intValue() + "ms";
        LOG.info("Assignment summary - avg: %s, min: %s, max: %s", avgAssignmentStr, minAssignmentTime,
            maxAssignmentTime);
    }

    /**
     * Set by the DevAgentListener callbacks; IDLE is set only by TestDevice.deviceIdle.
     */
    enum AgentState
    {
        CONNECTED,
        CONNECTING,
        DISCONNECTED,
        IDLE
    }

    /**
     * Base agent: builds and starts one DevAgent with shared settings and exposes hook methods
     * that docks and devices override to add their own configuration. Also handles the server's
     * live stream command.
     */
    class TestAgent implements DevAgentListener
    {
        String agentId;
        boolean log;
        DevAgent agent;
        /**
         * Null until the DevAgent first reports a connection state.
         */
        AgentState state = null;

        TestAgent(String agentId, boolean log)
        {
            this.agentId = agentId;
            this.log = log;
        }

        /**
         * Order matters: configureAgent must fill agentConfig before configure, and setupAgent
         * must add devices after configure but before agent.start. Each call creates a fresh
         * DevAgent.
         */
        public void start()
        {
            agent = DevAgentFactory.createAgent(executor, (log ? new Logger(agentId) : new NullLogger()), this);
            DevAgentConfig agentConfig = new DevAgentConfig();
            agentConfig.server = serverUri;
            agentConfig.apiKey = config.key;
            agentConfig.apiSecret = config.secret;
            agentConfig.did = agentId;
            // Every agent wraps the same shared HTTP client and scheduler.
            agentConfig.httpClient = new LoacDevAgentHttpClient(httpClient, executor, agentId, log);
            agentConfig.additionalCapabilities = CollectionUtil.list("ws_stream", "rfid");
            // Advertised together with the ws_stream capability above; the server's
            // WS_STREAM_CONNECT command is routed to handleLiveStream.
            agentConfig.additionalCommands = Map.of(
                "WS_STREAM_CONNECT", this::handleLiveStream
            );
            // Hook filled by subclasses before the config is handed to the DevAgent.
            configureAgent(agentConfig);
            agent.configure(agentConfig);

            setupAgent();

            agent.start();
        }

        /**
         * Turns the uri field of the command into a ws or wss URI and starts streaming to it,
         * reporting the outcome through callback. A missing uri or any exception completes the
         * command as failed.
         */
        void handleLiveStream(DevAgentDevice device,
                              DevAgentDeviceListener listener, JsonObject cmd,
                              DevAgentAdditionalCommandHandler.AdditionalCommandCompleteCallback callback)
        {
            JsonElement uriEl = cmd.get("uri");
            if (uriEl == null)
            {
                LOG.error("No live stream URI provided in WS_STREAM_CONNECT command");
                callback.commandComplete(false);
            }
            else
            {
                try 
                {
                    URI streamUri = new URI(uriEl.getAsString());
                    URI wsUri;
                    // An absolute https URI becomes wss; any other scheme becomes ws. The host,
                    // path and query are kept.
                    if (streamUri.isAbsolute())
                    {
                        wsUri = UriBuilder.fromUri(streamUri)
                            .scheme(StringUtil.areEqual(HTTPS_PREFIX, streamUri.getScheme()) ? "wss" : "ws")
                            .build();
                    }
                    else
                    {
                        wsUri = UriBuilder.fromUri(serverUri.resolve(streamUri))
                            .scheme(StringUtil.areEqual(HTTPS_PREFIX, serverUri.getScheme()) ? "wss" : "ws")
                            .build();
                    }

                    startLiveStreaming(wsUri);
                    callback.commandComplete(true);
                }
                catch (Throwable t)
                {
                    LOG.error(t, "Failed to start live streaming");
                    callback.commandComplete(false);
                }
            }
        }

        /**
         * Streams either in this process, using this agent's stream file, or in a new JVM on the
         * same classpath.
         */
        void startLiveStreaming(URI uri) throws Exception
        {
            if (config.streamInSeparateProcess)
            {
                LOG.info("Launching streaming in a separate process...");
                String javaExecutable = ProcessHandle.current().info().command().orElseThrow();
                String classpath = System.getProperty("java.class.path");
                // The child gets three arguments, so run treats the last one as the stream URI and
                // the second as the agent id, and runs startStreaming instead of building a fleet.
                ProcessCommand launchCommand = ProcessCommand.withArgs(
                        javaExecutable,
                        "-cp",
                        classpath,
                        LowOrbitAgentCannon.class.getName(),
                        configPath,
                        agentId,
                        uri.toString()
                );
                ProcessUtils.execBackground(launchCommand);
            }
            else
            {
                LOG.info("Launching streaming...");
                TestStreamer streamer = new TestStreamer(agentId, uri, getStreamDataIndex());
                streamer.start();
            }
        }

        /**
         * Default hooks do nothing; plain agents add no devices and stream file 0.
         */
        protected void configureAgent(DevAgentConfig config) {}
        protected void setupAgent() {}
        protected int getStreamDataIndex() { return 0; };

        @Override
        public void agentConnecting()
        {
            this.state = AgentState.CONNECTING;
        }

        @Override
        public void agentConnected()
        {
            this.state = AgentState.CONNECTED;
        }

        @Override
        public void agentDisconnected()
        {
            this.state = AgentState.DISCONNECTED;
        }
    }

    /**
     * Simulated dock controller: registers itself with dock-controller metadata and, when started,
     * registers each attached device as a sub-device in discovered mode. Every device callback is
     * acknowledged at once.
     */
    class TestDock extends TestAgent implements DevAgentDeviceListener
    {
        List<Attachment> devices = new ArrayList<>();
        /**
         * Built once from this dock's id; every attached TestDevice passes it in setLocation,
         * tying the device to this dock.
         */
        String locationOpaque;

        TestDock(String did, boolean log)
        {
            super(did, log);

            ExternalAgentDeviceLocationAdto location = new ExternalAgentDeviceLocationAdto();
            location.dockController = new DockControllerLocationAdto();
            location.dockController.did = agentId;
            location.dockController.serial = agentId;
            location.dockController.shortId =  "sid: " + agentId;
            locationOpaque = MetadataGsonBuilder.createWebApiGson(false).toJson(location);
        }

        /**
         * Marks the agent as a dock controller and embeds a dock configuration pointing at the
         * server's host and port, using TLS when the server scheme is https.
         */
        @Override
        protected void configureAgent(DevAgentConfig config)
        {
            ExternalAgentAdto dto = new ExternalAgentAdto();
            dto.hardware = new PssHardwareAdto();
            dto.hardware.did = agentId;
            dto.hardware.hardwareRevision = "e048A";
            dto.firmware = new PssFirmwareAdto();
            dto.firmware.svnUrlTail = "V14.0.0-delta";
            dto.dockControllerConfiguration = new DockControllerConfiguration(
                "Short " + agentId, null,
                new AgentConfiguration(serverUri.getHost(), serverUri.getPort(),
                        StringUtil.areEqual(HTTPS_PREFIX, serverUri.getScheme()), config.apiKey, "",
                        AgentConfiguration.AgentFeedStrategy.LONG_POLL),
                null, null, null,
                null);
            config.agentType = "dock_controller";
            config.agentOpaque = MetadataGsonBuilder.createWebApiGson(false).toJson(dto);
        }

        /**
         * Runs at start, so only devices attached before then are registered.
         */
        @Override
        protected void setupAgent()
        {
            for (Attachment a : devices)
            {
                DevAgentDeviceSetupConfig devAgentDeviceSetupConfig = new DevAgentDeviceSetupConfig();
                devAgentDeviceSetupConfig.deviceType = "pss4";
                devAgentDeviceSetupConfig.did = a.device.agentId;
                devAgentDeviceSetupConfig.skipAuth = true;
                devAgentDeviceSetupConfig.customStatusHandler = new LoacStatusHandler(dto ->
                {
                    dto.discovery = new DiscoveryAdto();
                    dto.discovery.mode = PssDeviceMode.discovered;
                });
                // The dock itself listens for the sub-device callbacks below.
                DevAgentDevice device = agent.createDevice(devAgentDeviceSetupConfig, this);
                device.setConfigInfo("sid: " + agentId,
                                     null, null, null, null, null);
                device.setCustomStatus(new Object());
                agent.addDevice(device);
            }
        }

        /**
         * The callbacks below complete at once: deletes and idle are acknowledged, config reads
         * return null, config updates succeed, and upgrades and factory resets are always
         * declined.
         */
        @Override
        public void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable callback)
        {
            callback.run();
        }

        @Override
        public void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback)
        {
            callback.gotConfig(null);
        }

        @Override
        public void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig newConfig,
                DeviceFullConfigCallback callback)
        {
            callback.configSuccessful();
        }

        @Override
        public void deviceIdle(DevAgentDevice device, Runnable callback)
        {
            callback.run();
        }

        @Override
        public void upgradeRequested(DevAgentDevice device, String firmwareImageId,
                UpgradeRequestedCallback callback)
        {
            callback.upgradeFailed();
        }

        @Override
        public void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback)
        {
            callback.resetRefused();
        }

    }

    /**
     * Wraps a device in the dock's list of attached devices.
     */
    class Attachment
    {
        TestDevice device;
        public Attachment(TestDevice device)
        {
            this.device = device;
        }
    }

    /**
     * Shared by all TestDevice instances for building and parsing JSON.
     */
    Gson gson = new Gson();
    /**
     * Simulated recording device attached to a dock: reports hardware, firmware and capability
     * status for its type, offers generated video, GPS and event-log files, keeps the config the
     * server pushes, and times touch assignments.
     */
    class TestDevice extends TestAgent implements DevAgentDeviceListener
    {
        DevAgentDevice device;
        String configOpaque;
        String assignmentOpaque;
        String publicKeyOpaque;
        TestDock dock;
        boolean streaming;
        DeviceType deviceType;
        int videoDataIndex;
        int streamDataIndex;

        /**
         * Each type carries the hardware revision and UI layout the device reports; several types
         * share the same layout.
         */
        public enum DeviceType
        {
            VB400("E070B", "VB400"),
            V500("E081F", "V500"),
            V500_IRIS_LTE("E086F", "V500"),
            V500_IRIS_WIFI("E087F", "V500")
            ;

            private final String hardwareRevision;
            private final String uiLayout;

            DeviceType(String hardwareRevision, String uiLayout)
            {
                this.hardwareRevision = hardwareRevision;
                this.uiLayout = uiLayout;
            }
        }

        TestDevice(String did, DeviceType deviceType, TestDock dock, boolean log, boolean streaming, int videoDataIndex, int streamDataIndex)
        {
            super(did, log);

            // Adds itself to the dock's device list so that the dock registers it when started.
            Attachment a = new Attachment(this);
            dock.devices.add(a);
            this.dock = dock;
            this.streaming = streaming;
            this.deviceType = deviceType;
            this.videoDataIndex = videoDataIndex;
            this.streamDataIndex = streamDataIndex;
        }

        /**
         * Only used when the status has no hardware object yet; its fixed uiLayout is then
         * overwritten by the status handler.
         */
        private JsonObject createHardwareAdto(String hardwareRevision)
        {
            ExternalAgentHardwareDto adto = new ExternalAgentHardwareDto();
            adto.hardwareRevision = hardwareRevision;
            adto.uiLayout = "VB400";
            return gson.toJsonTree(adto).getAsJsonObject();
        }

        /**
         * Builds the device with a status handler that fills capabilities, sets its config, charge
         * and location, attaches its test files and adds it to the agent.
         */
        @Override
        protected void setupAgent()
        {
            DevAgentDeviceSetupConfig agentConfig = new DevAgentDeviceSetupConfig();
            agentConfig.deviceType = "pss4";
            agentConfig.did = agentId;
            agentConfig.firmwareId = "4343242";
            agentConfig.firmwareName = "V14.2.0-beta99";
            agentConfig.hardwareRevision = deviceType.hardwareRevision;
            // Runs each time a status is built; it edits the status JSON in place, keeping any
            // existing hardware and firmware objects and adding or replacing the fields below.
            agentConfig.customStatusHandler = new LoacStatusHandler(dto ->
            {
                if (dto.hardware == null)
                {
                    dto.hardware = createHardwareAdto(agentConfig.hardwareRevision);
                }

                dto.hardware.getAsJsonObject().add("uiLayout", new JsonPrimitive(deviceType.uiLayout));
                dto.hardware.getAsJsonObject().add("hardwareRevision", new JsonPrimitive(agentConfig.hardwareRevision));
                if (dto.firmware == null)
                {
                    dto.firmware = new JsonObject();
                }

                PssWirelessCapabilitiesAdto wirelessCaps = new PssWirelessCapabilitiesAdto();
                wirelessCaps.ble = true;
                wirelessCaps.bluetooth = true;
                wirelessCaps.wifiApMode = true;

                PssBleCapabilitiesAdto bleCaps = new PssBleCapabilitiesAdto();
                bleCaps.supportsParv2 = true;
                bleCaps.supportsParv1 = false;

                DeviceUiSchemaVersionAdto ver = new DeviceUiSchemaVersionAdto();
                ver.versionName = "UI_MODES";
                ver.capabilities = "";

                PssUiCapabilities uiCaps = new PssUiCapabilities();
                // Only the three V500 types get the std UI scheme with operator id display; VB400
                // reports an empty uiCaps object.
                if (deviceType == DeviceType.V500 || deviceType == DeviceType.V500_IRIS_LTE || deviceType == DeviceType.V500_IRIS_WIFI)
                {
                    uiCaps.mainCfgScheme = PssUiCapabilities.UiCfgScheme.std;
                    uiCaps.stdSchemeCaps = new PssUiCapabilities.StdSchemeCaps();
                    uiCaps.stdSchemeCaps.supportsDisplayOperatorId = true;
                    uiCaps.stdSchemeCaps.lcdOperatorId = new PssLcdCapabilities();
                    uiCaps.stdSchemeCaps.lcdOperatorId.supportedDimensions = List.of("120x25");
                }

                // V500 reports both wifi and gsm, the LTE variant only gsm, and the WIFI variant
                // and VB400 only wifi.
                if (deviceType == DeviceType.V500)
                {
                    wirelessCaps.wifi = true;
                    wirelessCaps.gsm = true;
                }
                else if (deviceType == DeviceType.V500_IRIS_LTE)
                {
                    wirelessCaps.wifi = false;
                    wirelessCaps.gsm = true;
                }
                else if (deviceType == DeviceType.V500_IRIS_WIFI || deviceType == DeviceType.VB400)
                {
                    wirelessCaps.wifi = true;
                    wirelessCaps.gsm = false;
                }

                dto.firmware.getAsJsonObject().add("wirelessCaps", gson.toJsonTree(wirelessCaps));
                dto.firmware.getAsJsonObject().add("uiFsmSchemaSupport", gson.toJsonTree(CollectionUtil.list(new DeviceUiSchemaVersionAdto[] {ver})));
                dto.firmware.getAsJsonObject().add("bleCaps", gson.toJsonTree(bleCaps));
                dto.firmware.getAsJsonObject().add("uiCaps", gson.toJsonTree(uiCaps));
                // Only streaming devices advertise that a WebSocket stream is available.
                if (streaming)
                {
                    dto.wsStream = DeviceStreamState.available;
                }
            });

            // Config, assignment and key opaque values start as null and are replaced by
            // setFullConfig.
            device = agent.createDevice(agentConfig, this);
            device.setConfigInfo(agentId, configOpaque, assignmentOpaque, publicKeyOpaque,
                                 null, null);
            device.setChargeStatus(DevAgentDeviceChargeStatus.CHARGING);
            device.setCustomStatus(new Object());
            // The first flag is the inverse of streaming, and the upload rate limit from the
            // config is passed along.
            device.setLocation(!streaming, 1, dock.locationOpaque,
                    LowOrbitAgentCannon.this.config.device.bandwidthPerDevice);

            // Files must be attached before addDevice so that they are offered once the device is
            // added.
            createTestFiles();

            agent.addDevice(device);
        }

        @Override
        protected int getStreamDataIndex()
        {
            return streamDataIndex;
        }

        /**
         * Builds a back-dated timeline that ends now: videos of video.length seconds separated by
         * timeBetweenVideos gaps. Example: 3 videos of 60 s with 30 s gaps give 180 + 60 = 240 s,
         * so the first video starts 240 s ago.
         */
        private void createTestFiles()
        {
            int totalVideoDuration = LowOrbitAgentCannon.this.config.device.videos * LowOrbitAgentCannon.this.config.video.length;
            int totalWaitDuration = (LowOrbitAgentCannon.this.config.device.videos - 1) * LowOrbitAgentCannon.this.config.video.timeBetweenVideos;
            int totalDuration = totalVideoDuration + totalWaitDuration;
            // The same start time anchors the GPS track, the video start times and the event log.
            ZonedDateTime start = ZonedDateTime.now().minusSeconds(totalDuration);
            String baseName = ZonedDateTime.now().format(DT_FORMAT);

            List<DevAgentFile> files = new ArrayList<>();
            if (LowOrbitAgentCannon.this.config.gps)
            {
                files.add(new ByteFile(baseName + ".gps", makeGpsData(start, totalDuration), 0, executor, LowOrbitAgentCannon.this.config.device.bandwidthPerDevice));
            }

            StringBuilder eventLog = new StringBuilder();
            // Video events are written only when logs are configured and createVideoEvents is set.
            boolean writeVideoEvents = LowOrbitAgentCannon.this.config.logs != null && LowOrbitAgentCannon.this.config.logs.createVideoEvents;

            ZonedDateTime dateIndex = start;
            for (int i=0;i<LowOrbitAgentCannon.this.config.device.videos; i++)
            {
                // Every video of this device carries the same bytes, from the file chosen by
                // videoDataIndex; the name is base name, a dash, then a number from 1.
                ByteFile file = new ByteFile(baseName + "-" + (i+1) + ".mp4",
                    LowOrbitAgentCannon.this.videoDataList.get(videoDataIndex), 8, executor, LowOrbitAgentCannon.this.config.device.bandwidthPerDevice);
                file.startTime = Date.from(dateIndex.toInstant());
                file.duration = LowOrbitAgentCannon.this.config.video.length;
                files.add(file);

                if (writeVideoEvents)
                {
                    eventLog.append(mkLogLine(dateIndex,
                        String.format("%s Recording started 00000000 00000000 00000000 00000000 0 2 Manual",
                            file.name)));
                }
                // A stop event is logged after each video's length, then the gap is skipped before
                // the next video.
                dateIndex = dateIndex.plusSeconds(LowOrbitAgentCannon.this.config.video.length);
                if (writeVideoEvents)
                {
                    eventLog.append(mkLogLine(dateIndex,
                        String.format("%s Recording stopped: Stop button pressed",
                            file.name)));
                }
                dateIndex = dateIndex.plusSeconds(LowOrbitAgentCannon.this.config.video.timeBetweenVideos);
            }
            // The event log is offered whenever logs are configured, even if it holds no video
            // events.
            if (LowOrbitAgentCannon.this.config.logs != null)
            {
                files.add(new ByteFile("PSS-event-log-" + baseName, makeLogData(start, eventLog), 0, executor, LowOrbitAgentCannon.this.config.device.bandwidthPerDevice));
            }

            device.addFiles(files);
        }

        /**
         * Writes one operator line, then for each second of the timeline a block of NMEA sentences
         * at a randomly walking position, as ASCII.
         */
        private byte[] makeGpsData(ZonedDateTime startTime, int videoDurationSecs)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("OPERATOR {\"name\":\"Default Operator\",\"displayName\":\"\"}\r\n");

            ZonedDateTime time = startTime;
            // A null location makes move create a random starting point.
            LocationInfo location = move(null, 0);

            // One GPS fix per second.
            int stepSeconds = 1;
            for (int duration = 0; duration < videoDurationSecs; duration += stepSeconds)
            {
                appendGpsEntries(sb, time, location.lat, location.lon);
                time = time.plusSeconds((long) stepSeconds);
                move(location, (long) stepSeconds * 1000);
            }

            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }

        /**
         * With null creates a random starting position near a fixed base point, moving in a random
         * direction; otherwise steps loc in place and returns it. A step is 1e-8 * interval * 10
         * degrees, e.g. 1e-4 degrees for a 1000 ms interval.
         */
        private static LocationInfo move(LocationInfo loc, long interval)
        {
            if (loc == null)
            {
                loc = new LocationInfo();
                loc.lat = 55.95787 + randomDelta(0.025);
                loc.lon = -3.18706 + randomDelta(0.025);
                loc.direction = Math.random() * 360;
                loc.chanceOfChange = 0;
            }
            else
            {
                // Speed of device + time between logged locations
                final double stepPerTick = 1e-8 * interval *10;
                // chanceOfChange starts at 0 and is at least 0.1 after the first miss, then grows
                // by 5% per tick up to 0.99, so a turn of up to 90 degrees either way becomes more
                // likely the longer the device goes straight.
                if (loc.chanceOfChange >= Math.random())
                {
                    loc.direction = (loc.direction + randomDelta(90)) % 360;
                    loc.chanceOfChange = 0;
                }
                else
                {
                    // Chance of changing direction grows with how long its been
                    // going in the current direction (they tend to move around).
                    loc.chanceOfChange = Math.clamp(loc.chanceOfChange*1.05, 0.1, 0.99);
                }
                double dLat = stepPerTick * Math.sin(Math.toRadians(loc.direction));
                double dLon = stepPerTick * Math.cos(Math.toRadians(loc.direction));
                // The sine of the direction moves latitude and the cosine moves longitude, so
                // direction 0 moves along longitude only; the modulo keeps values within plus or
                // minus 90 and 180.
                loc.lat = (loc.lat + dLat) % 90;
                loc.lon = (loc.lon + dLon) % 180;
            }

            return loc;
        }

        /**
         * Uniform value in [-max, max), e.g. max 90 gives a turn between -90 and 90 degrees.
         */
        private static double randomDelta(double max)
        {
            return (Math.random() * max * 2) - max;
        }

        /**
         * Mutable walk state that move updates in place.
         */
        private static class LocationInfo
        {
            public double direction;
            public double chanceOfChange = 0;
            public double lat;
            public double lon;
        }

        /**
         * Appends one second of GPS output: a system time line in epoch ms, then GGA, GLL and RMC
         * sentences built from the position with fresh checksums, plus fixed satellite and course
         * sentences that already carry theirs.
         */
        private void appendGpsEntries(StringBuilder sb, ZonedDateTime time, double latDeg, double lonDeg)
        {
            // Times are converted to UTC before formatting.
            time = time.withZoneSameInstant(ZoneId.of("UTC"));
            String tStr = time.format(NMEAParser.TIME_FORMATTER);
            String dStr = time.format(NMEAParser.DATE_FORMATTER);
            String[] lat = NMEAParser.toDegreeMinutes(latDeg, NMEAParser.LatLng.LAT);
            String[] lon = NMEAParser.toDegreeMinutes(lonDeg, NMEAParser.LatLng.LNG);

            // The converter returns each coordinate as two fields, which fill two comma-separated
            // slots per coordinate.
            sb.append(String.format("GGA-SYSTEM-TIME %s\r\n", time.toInstant().toEpochMilli()));
            sb.append(mkSentence(String.format("$GPGGA,%s,%s,%s,%s,%s,1,6,1.19,45.5,M,49.6,M,,*",
                tStr, lat[0], lat[1], lon[0], lon[1])));
            sb.append(mkSentence(String.format("$GPGLL,%s,%s,%s,%s,%s,A,A*",
                lat[0], lat[1], lon[0], lon[1], tStr)));
            // Static values
            sb.append("$GPGSA,A,3,30,07,13,02,21,15,,,,,,,1.51,1.19,0.93*07\r\n");
            sb.append("$GPGSV,3,1,12,05,70,256,,30,64,153,33,07,56,077,32,13,37,259,19*78\r\n");
            sb.append("$GPGSV,3,2,12,02,18,216,16,09,14,088,,21,09,336,15,15,07,270,20*72\r\n");
            sb.append("$GPGSV,3,3,12,16,03,009,,28,03,147,,27,02,036,15,29,01,290,*7B\r\n");
            sb.append(mkSentence(String.format("$GPRMC,%s,A,%s,%s,%s,%s,0.65,137.86,%s,,,A*",
                tStr, lat[0], lat[1], lon[0], lon[1], dStr)));
            // Static values
            sb.append("$GPVTG,137.86,T,,M,0.65,N,1.20,K,A*36\r\n");
        }

        /**
         * The format strings end in an asterisk, so the checksum lands straight after it, followed
         * by CRLF.
         */
        private String mkSentence(String sentence)
        {
            return sentence + NMEAParser.generateChecksum(sentence) + "\r\n";
        }

        /**
         * Appends to the event log an operator line at the timeline start, then perDevice events
         * one second apart ending one second before it, each followed by three identical charger
         * trace lines.
         */
        private byte[] makeLogData(ZonedDateTime now, StringBuilder sb)
        {
            sb.append(mkLogLine(now, " Current operator {\"name\":\"jordan\",\"displayName\":\"Jordan\"}"));
            int additionalEvents = LowOrbitAgentCannon.this.config.logs.perDevice;
            // Example with perDevice 7: events are stamped 7 to 1 seconds before the start,
            // cycling through the five types.
            ZonedDateTime zonedDateTime = now.minusSeconds(additionalEvents);
            // The trace lines use a separate clock that starts one second after the start and
            // advances one second per event.
            now = now.plusSeconds(1);
            for (int i=0; i<additionalEvents; i++)
            {
                // Cycle through five event types.
                int type = i % 5;
                switch (type)
                {
                    case 0 ->
                    {
                            sb.append(mkLogLine(zonedDateTime.plusSeconds(i), "At base"));
                    }
                    case 1 ->
                    {
                            sb.append(mkLogLine(zonedDateTime.plusSeconds(i), "HUSH MODE ENABLED"));
                    }
                    case 2 ->
                    {
                            sb.append(mkLogLine(zonedDateTime.plusSeconds(i), "HUSH MODE DISABLED"));
                    }
                    case 3 ->
                    {
                            sb.append(mkLogLine(zonedDateTime.plusSeconds(i), "PEER ASSIST DEVICE ab:cd:ef:01:23:45"));
                    }
                    default ->
                    {
                            sb.append(mkLogLine(zonedDateTime.plusSeconds(i), "CURRENT OPERATOR {\"name\":\"Jordan-Agent\", \"displayName\":\"Jordan Agent\"}"));
                    }
                }
                String message = "Trace: charger_debug: model: bq24296, state: charged, uc-vbus: 1, " +
                    "cpu-vbus: 1, vbat: 4212mV, vbat_raw: 4191mV, percent: 100, temp: 35C, gg-current: 0mA, " +
                    "gg-power: 0mW, gg-vbat: 4215mV, regs: 3b 1b 10 00 bb 8c 9f 4b 74 00 20 ";
                sb.append(mkLogLine(now, message));
                sb.append(mkLogLine(now, message));
                sb.append(mkLogLine(now, message));
                now = now.plusSeconds(1);
            }

            return sb.toString().getBytes(StandardCharsets.US_ASCII);
        }

        /**
         * Each line starts with the event time in epoch seconds, then a fixed date and time text,
         * then the message.
         */
        private String mkLogLine(ZonedDateTime now, String msg)
        {
            return String.format("%s 01/01/2020 00:00:00 %s\r\n", now.toEpochSecond(), msg);
        }

        /**
         * Sends a touch assign, then stops the agent and starts it again a minute later on the
         * scheduler, simulating a device leaving and returning. Does nothing until setupAgent has
         * created the device.
         */
        public void doWork()
        {
            if (device == null)
            {
                return;
            }
            LOG.info("%s has gone to do work", agentId);
            device.sendTouchAssign("fake-rfid");
            // The same DevAgent is restarted later rather than a new one being built through
            // TestAgent.start.
            agent.stop();
            executor.schedule(
                () ->
                {
                    LOG.info("%s has returned from work", agentId);
                    agent.start();
                },
                1,
                TimeUnit.MINUTES
            );
        }

        public void touchAssign()
        {
            device.sendTouchAssign("fake-rfid");
        }

        @Override
        public void deleteFile(DevAgentDevice device, DevAgentFile file, Runnable callback)
        {
            callback.run();
        }

        @Override
        public void readCustomConfig(DevAgentDevice device, ReadCustomConfigCallback callback)
        {
            callback.gotConfig(null);
        }

        /**
         * Stores each non-null opaque value pushed by the server. When an assignment's operator
         * name matches a pending touch assign, the delay since the send is recorded, e.g. sent at
         * 1000 ms and received at 1350 ms gives 350 ms.
         */
        @Override
        public void setFullConfig(DevAgentDevice device, DevAgentDeviceConfig newConfig,
                DeviceFullConfigCallback callback)
        {
            if (newConfig.assignmentOpaque != null)
            {
                assignmentOpaque = newConfig.assignmentOpaque;
                DeviceAssignmentConfigurationDto parsedInfo = gson.fromJson(assignmentOpaque,
                        DeviceAssignmentConfigurationDto.class);
                // Removing the entry means a repeat of the same assignment is not counted twice.
                Long assignStart = pendingTouchAssigns.remove(parsedInfo.operator.name);
                if (assignStart != null)
                {
                    // Record the time it took for this device to get the new assignment info.
                    long now = System.currentTimeMillis();
                    long assignTime = now - assignStart;
                    assignments.increment();
                    totalAssignmentTime.add(assignTime);
                    // The min and max are updated together inside this block.
                    synchronized(pendingTouchAssigns)
                    {
                        if (assignTime < minAssignmentTime)
                        {
                            minAssignmentTime = assignTime;
                        }
                        if (assignTime > maxAssignmentTime)
                        {
                            maxAssignmentTime = assignTime;
                        }
                    }
                }
            }
            if (newConfig.configOpaque != null)
            {
                configOpaque = newConfig.configOpaque;
            }
            if (newConfig.shareableKeyPublicOpaque != null)
            {
                publicKeyOpaque = newConfig.shareableKeyPublicOpaque;
            }

            callback.configSuccessful();
        }

        /**
         * Acknowledges first, then marks the agent IDLE for the state report.
         */
        @Override
        public void deviceIdle(DevAgentDevice device, Runnable callback)
        {
            callback.run();
            this.state = AgentState.IDLE;
        }

        @Override
        public void upgradeRequested(DevAgentDevice device, String firmwareImageId,
                UpgradeRequestedCallback callback)
        {
            callback.upgradeFailed();
        }

        @Override
        public void factoryResetRequested(DevAgentDevice device, FactoryResetRequestedCallback callback)
        {
            callback.resetRefused();
        }
    }

    /**
     * Streams a local media file to a WebSocket URI and feeds streaming statistics back into the
     * outer lists; it may also receive audio back streams and write them to a file.
     */
    class TestStreamer
    {
        private final String agentId;
        private final URI uri;
        private final int streamDataIndex;

        public TestStreamer(String agentId, URI uri, int streamDataIndex)
        {
            this.agentId = agentId;
            this.uri = uri;
            this.streamDataIndex = streamDataIndex;
        }

        /**
         * Used by startStreaming, which always replays stream file 0.
         */
        public TestStreamer(String agentId, URI uri)
        {
            this.agentId = agentId;
            this.uri = uri;
            this.streamDataIndex = 0;
        }

        /**
         * Builds the stream client with the configured back streams, starts replacing its source
         * periodically, then connects.
         */
        public void start() throws Exception
        {
            // Null when no back stream audio or no back streams are configured.
            List<AlbenexStreamRxMessageDto.AudioBackStream> audioBackStreams =
                    LowOrbitAgentCannon.this.config.backStreamAudio != null
                    && LowOrbitAgentCannon.this.config.backStreamAudio.backStreams != null
                            ? LowOrbitAgentCannon.this.config.backStreamAudio.backStreams : null;
            // Each statistics callback appends one value to each of the six outer lists.
            AlbenexStreamClient client = new AlbenexStreamClient(wsClient, executor, true, (vfps, afps, vSecs, aSecs, vDrops, aDrops) ->
            {
                vFpsList.add(vfps);
                aFpsList.add(afps);
                vDurationList.add(vSecs);
                aDurationList.add(aSecs);
                vDropList.add(vDrops);
                aDropList.add(aDrops);
            }, audioBackStreams, new DefaultAudioBackStreamHandler());
            // A new source wrapping the same stream bytes is set at once and then every
            // streamLength - 1 seconds after the last swap, e.g. every 29 s for a 30 s stream, so
            // the stream restarts before the clip runs out.
            executor.scheduleWithFixedDelay(() ->
            {
                LocalVideoFileAvStream source = new LocalVideoFileAvStream(executor, null, agentId,
                    ByteBuffer.wrap(streamDataList.get(streamDataIndex)));
                client.setSource(source);
            },
                0,
                config.video.streamLength - 1,
                TimeUnit.SECONDS
            );
            client.connect(this.uri, 10);
        }

        /**
         * Writes the payload of received audio back stream data to one file per start-stop cycle;
         * all three callbacks lock on the handler so they cannot interleave.
         */
        private class DefaultAudioBackStreamHandler implements AudioBackStreamHandler
        {
            private FileOutputStream out;

            @Override
            public void onStart(List<AudioBackStreamStartDto> streams) throws IOException
            {
                synchronized (this)
                {
                    // Only one file is open at a time; a second start while one is open is logged
                    // and ignored.
                    if (this.out == null)
                    {
                        // The pattern is formatted with the current epoch ms, giving a new file
                        // name per stream; without a pattern a fixed name is used and overwritten
                        // each time.
                        String filePath = config.backStreamAudio != null
                            && config.backStreamAudio.filePathPattern != null
                                ? String.format(config.backStreamAudio.filePathPattern, new Date().getTime())
                                : "loac-audioBackStreamData.bin";
                        this.out = new FileOutputStream(filePath);
                    }
                    else
                    {
                        LowOrbitAgentCannon.LOG.error("Received audio back streaming request while there is active stream");
                    }
                }
            }

            @Override
            public void onReceiveData(ByteBuffer buffer) throws IOException
            {
                // Data arriving before onStart or after onStop is logged and dropped.
                synchronized (this)
                {
                    if (this.out != null)
                    {
                        // Skip the 12-byte header and write only the payload.
                        ByteBuffer payload = buffer.slice(12, buffer.remaining() - 12);
                        byte[] data = new byte[payload.remaining()];
                        payload.get(data);
                        this.out.write(data);
                    }
                    else
                    {
                        LowOrbitAgentCannon.LOG.error("Received audio back stream data while not actively streaming");
                    }
                }
            }

            /**
             * Closing and clearing the stream lets the next onStart open a new file.
             */
            @Override
            public void onStop(List<Integer> indices) throws IOException
            {
                synchronized (this)
                {
                    if (this.out != null)
                    {
                        this.out.flush();
                        this.out.close();
                        this.out = null;
                    }
                }
            }
        }
    }

    /**
     * File offered by a device whose upload body is sent in chunks every 100 ms, which caps upload
     * speed at the configured bit rate.
     */
    static class ByteFile extends DevAgentFile implements LoacDevAgentHttpClient.LoacDevAgentFile
    {
        private static final long CHUNK_INTERVAL_MS = 100;

        byte[] content;
        ScheduledExecutorService executor;
        private final int bytesPerChunk;

        public ByteFile(String name, byte[] content, int flags,
                        ScheduledExecutorService executor, long rateBitsPerSec)
        {
            super(name, content.length, flags);

            this.content = content;
            this.executor = executor;

            // Bytes per 100 ms chunk: e.g. 8,000,000 bits/s gives 8,000,000 * 100 / 8 / 1000 =
            // 100,000 bytes, i.e. 1 MB/s. At least 1 byte, so a zero or tiny rate still makes
            // progress.
            this.bytesPerChunk = (int) Math.max(1, rateBitsPerSec * CHUNK_INTERVAL_MS / 8 / 1000);
        }

        /**
         * Returns an empty async body at once and fills it from offset onwards on the scheduler,
         * so an interrupted upload can resume mid-file.
         */
        @Override
        public Request.Content getContent(long offset)
        {
            AsyncRequestContent async = new AsyncRequestContent(new ByteBuffer[0]);

            scheduleChunk(async, (int) offset);
            return async;
        }

        /**
         * Each chunk is written 100 ms after being scheduled, and the next chunk is scheduled only
         * once the write succeeds, so at most one chunk is in flight.
         */
        private void scheduleChunk(AsyncRequestContent async, int from)
        {
            executor.schedule(
                () ->
                {
                    // Reaching the end closes the body; empty content is closed after the first
                    // 100 ms delay.
                    if (from >= content.length)
                    {
                        async.close();

                        return;
                    }

                    int to = Math.min(from + bytesPerChunk, content.length);

                    async.write(
                        ByteBuffer.wrap(content, from, to - from),
                        new Callback()
                        {
                            @Override
                            public void succeeded()
                            {
                                // A failed write fails the whole body and stops scheduling further
                                // chunks.
                                scheduleChunk(async, to);
                            }

                            @Override
                            public void failed(Throwable x)
                            {
                                async.fail(x);
                            }
                        }
                    );
                },
                CHUNK_INTERVAL_MS,
                TimeUnit.MILLISECONDS
            );
        }
    }

    /**
     * Forwards DevAgent log messages to the shared log, prefixed with the agent id; only the first
     * dock and first device use it.
     */
    static class Logger implements DevAgentLogger
    {
        String agentId;

        public Logger(String agentId)
        {
            this.agentId = agentId;
        }

        @Override public void trace(String msg)
        {
            LOG.trace("%s: %s", agentId, msg);
        }

        @Override public void info(String msg)
        {
            LOG.info("%s: %s", agentId, msg);
        }

        @Override public void error(String msg)
        {
            LOG.error("%s: %s", agentId, msg);
        }

        @Override public void error(Throwable t, String msg)
        {
            LOG.error(t, "%s: %s", agentId, msg);
        }
    }

    /**
     * Discards all DevAgent log messages for the agents that do not log.
     */
    static class NullLogger implements DevAgentLogger
    {

        @Override public void trace(String msg) {}
        @Override public void info(String msg) {}
        @Override public void error(String msg) {}
        @Override public void error(Throwable t, String msg) {}
    }


    /**
     * Exit codes: the value from run, or 3 if anything is thrown.
     */
    static void main(String[] args)
    {
        try
        {
            int result = run(args);
            // Terminate any remaining threads
            System.exit(result);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(3);
        }
    }

    /**
     * Returns 2 for wrong arguments and 1 for an invalid config; otherwise starts the simulation
     * and blocks on the instance's monitor.
     */
    public static int run(String[] args) throws Throwable
    {
        SecurityUtil.setupProviders();

        // Accepts one to three arguments: the config path, optionally followed by an agent id and
        // a live streaming URI.
        if (args.length < 1 || args.length > 3)
        {
            return usage();
        }

        // Stored for startLiveStreaming, which passes it to child processes.
        configPath = args[0];
        Gson gson = new Gson();
        LoacConfig config;
        try (FileReader fr = new FileReader(configPath))
        {
            config = gson.fromJson(fr, LoacConfig.class);
        }

        // validate decides whether the config is usable; a false result stops before anything
        // starts.
        if (!config.validate())
        {
            return 1;
        }

        LowOrbitAgentCannon loac = startLowOrbitAgentCannon(args, config);
        synchronized (loac)
        {
            // Block indefinitely; nothing notifies this monitor.
            loac.wait();
        }

        return 0;
    }

    /**
     * One argument: the server URL comes from the config and the full fleet starts. Two: the
     * second argument is the stream URI and the agent id is n/a. Three: the second argument is the
     * agent id and the third the stream URI.
     */
    private static LowOrbitAgentCannon startLowOrbitAgentCannon(String[] args, LoacConfig config) throws Exception
    {
        String serverUrl = args.length == 1 ? config.url : args[args.length - 1];
        LowOrbitAgentCannon loac = new LowOrbitAgentCannon(config, new URI(serverUrl));
        if (args.length == 1)
        {
            loac.fireAtWill();
        }
        else
        {
            loac.startStreaming(args.length > 2 ? args[1] : "n/a");
        }
        return loac;
    }

    /**
     * Prints the argument form and returns exit code 2.
     */
    private static int usage()
    {
        System.err.println("LowOrbitAgentCannon <configuration-path> [[agent-id] <live-streaming-uri>]");
        return 2;
    }
}
