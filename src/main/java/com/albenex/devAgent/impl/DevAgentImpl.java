/*
 * Runs a client agent that logs in to a server, waits for its devices to finish key
 * authentication, registers its capabilities, creates a feed, subscribes to it, and then
 * long-polls that feed for commands, which it hands to devices. Each step starts the next from its
 * own successful HTTP response, and the State field tracks where the agent is. HTTP completions
 * are re-posted onto the executor and handled while holding the agent's monitor. A response is
 * dropped unless its request is still the one stored in the matching field, which is how aborts
 * cancel late replies. Any request error stops everything and restarts login after a growing
 * delay. A second, smaller state machine (serverReqState) starts one device work item or one
 * batched status post at a time, and separate code measures clock discrepancy with up to three
 * timed requests.
 */
package com.albenex.devAgent.impl;

import com.albenex.devAgent.DevAgent;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentAttachmentListener;
import com.albenex.devAgent.DevAgentClockDiscrepancyListener;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.DevAgentListener;
import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.dto.CreateFeedResponseDto;
import com.albenex.devAgent.impl.dto.CreateSubscriptionResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCapability;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeDto;
import com.albenex.devAgent.impl.dto.ExternalAgentChallengeResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentClockSyncDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandDto;
import com.albenex.devAgent.impl.dto.ExternalAgentCommandResponseDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceStatus;
import com.albenex.devAgent.impl.dto.ExternalAgentDto;
import com.albenex.devAgent.impl.dto.ExternalAgentStatusDto;
import com.albenex.devAgent.impl.dto.ExternalAgentSubscriptionDto;
import com.albenex.devAgent.impl.dto.FeedEventDto;
import com.albenex.devAgent.impl.dto.FeedEventSetDto;
import com.albenex.devAgent.impl.dto.KeyDto;
import com.albenex.devAgent.impl.dto.LoginResponseDto;
import com.albenex.devAgent.impl.dto.RegisterResponseDto;
import com.albenex.devAgent.impl.dto.ServerApiCapability;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of the dev-agent.
 *
 */
public class DevAgentImpl implements DevAgent {
  
  /**
   * Paths relative to config.server, resolved on every request.
   */
  private static final String API_URL = "/api";
  private static final String AUTH_URL = API_URL + "/account/auth";
  private static final String FEED_URL = API_URL + "/feeds";
  private static final String RESOURCE_URL = API_URL + "/external";
  private static final String REGISTER_URL = RESOURCE_URL + "/register";
  private static final String SUBSCRIBE_URL = RESOURCE_URL + "/subscribe";
  private static final String STATUS_URL = RESOURCE_URL + "/status";
  private static final String AUTH_CHALLENGE_URL = RESOURCE_URL + "/serverauth";
  private static final String FIRMWARE_URL = RESOURCE_URL + "/firmware";
  private static final String TOUCH_ASSIGN_URL = RESOURCE_URL + "/touchAssignScan";
  /**
   * Format string filled in by startGetCmds with the feed ID and the next event ID to fetch.
   */
  private static final String API_FEEDS_URL_FORMAT = "/api-feeds/%s/events/%s";
  private static final String CLOCK_SYNC_URL = API_URL + "/time/sync";

  /**
   * Timeout for ordinary requests. Only the command poll in startGetCmds uses the longer timeout
   * below.
   */
  private static final int REQUEST_TIMEOUT_MS = 10000;
  private static final int GET_CMDS_LONG_POLL_TIMEOUT_MS = 70000;
  /**
   * Retry waits start at 1 ms and grow by 1000 ms after each failure, capped at 10000 ms: 1, 1001,
   * 2001, ..., 9001, then 10000 for every later failure. The wait resets to the initial value in
   * startRegisterAgent.
   */
  private static final int RETRY_TIMEOUT_MAX_MS = 10000;
  private static final int RETRY_TIMEOUT_INITIAL_MS = 1;
  private static final int RETRY_TIMEOUT_BACKOFF_MS = 1 * 1000;

  /**
   * A clock sync stops early once its best round trip is under 100 ms. After 3 attempts it accepts
   * the best result only if that round trip is under 5000 ms.
   */
  private static final int CLOCK_SYNC_DESIRED_LATENCY_MS = 100;
  private static final int CLOCK_SYNC_REQUIRED_LATENCY_MS = 5 * 1000;
  private static final int MAX_CLOCK_SYNC_ATTEMPTS = 3;
  
  /**
   * This enum represents the state of the DevAgent
   */
  private static enum State {
    /**
     * Set before start() and by stop(). start() only acts in this state.
     */
    STOPPED,
    /**
     * Set when apiKey, apiSecret or server is missing. No retry is scheduled. Because start()
     * ignores this state, only stop() or configure() (which stops and restarts) leaves it.
     */
    CONFIG_ERROR,
    /**
     * A retry timer is pending, and startLogin runs when it fires.
     */
    WAITING_A_BIT,
    /**
     * The remaining states follow the connection steps in order, each set by the method that
     * starts that step.
     */
    LOGGING_IN,
    DEVICE_AUTH,
    REGISTERING,
    CREATING_FEED,
    SUBSCRIBING,
    GETTING_COMMANDS,
  };

  /**
   * STOPPED after doStop, when deviceWorkRequired and completedWorkItem do nothing. IDLE when
   * nothing is in flight. BUSY while a device work item or a status post is running.
   */
  private static enum ServerRequestState {
    STOPPED,
    IDLE,
    BUSY
  };
  
  /**
   * Callback interface used for network responses
   */
  static interface ResponseListener<T> {
    /**
     * Receives the HTTP status and body. A throw is caught by httpListener and treated as a
     * request error, which restarts login.
     */
    void handleResponse(int status, T data) throws Throwable;
  }
  
  /**
   * Called only for 2xx responses. jsonSuccessListener turns any other status into a request
   * error.
   */
  private static interface SuccessfulResponseListener<T> {
    void handleResponse(T data) throws Throwable;
  }

  /**
   * Runs every HTTP completion handler, the retry timer and the clock sync handlers.
   */
  final ScheduledExecutorService executor;
  private final DevAgentLogger log;
  private final DevAgentListener listener;
  /**
   * Taken from the configuration in configure(), so it is null until configure() has run.
   */
  private DevAgentHttpClient httpClient;

  /** Current state */
  private DevAgentImpl.State state = DevAgentImpl.State.STOPPED;
  /**
   * Guards the server request state machine in sendNextServerRequest.
   */
  private DevAgentImpl.ServerRequestState serverReqState = DevAgentImpl.ServerRequestState.STOPPED;

  /** Configuration used */
  private DevAgentConfig config;

  /** Network request when waiting for a response */
  DevAgentHttpClient.HttpRequest httpRequest;

  /** Network request for retrieving commands */
  DevAgentHttpClient.HttpRequest httpCmdRequest;

  /**
   * The clock sync request in flight. completeClockSync clears it and aborts it, and a response
   * whose request no longer matches this field is ignored.
   */
  DevAgentHttpClient.HttpRequest httpClockSyncRequest;

  /** Number of MS to wait before retrying */
  private int timeoutMs;
  
  /** Timer used for retrying after a wait */
  private ScheduledFuture<?> waitTimer;
 
  /** GSON instance to use */
  final Gson gson;
  
  /** capabilities negotiated with the server */
  private HashSet<ServerApiCapability> serverCaps = new HashSet<>();

  /** Devices configured in the agent */
  private HashMap<String, DevAgentDeviceImpl> devices = new HashMap<>();
  
  /** ID of the feed */
  private String feedId;
  
  /** Next event ID to request */
  private int nextFeedEventId;
  
  /** Number of times the devAgent has connected or reconnected */
  private int connectCount;

  /**
   * The listener from measureClockDiscrepancy. completeClockSync nulls it before calling it, so
   * each measurement reports at most once.
   */
  private DevAgentClockDiscrepancyListener clockSyncListener;
  
  /*---------------------------------------------------------------------------
   * Batched statuses below this point: only manipulate or read using executor
   *---------------------------------------------------------------------------*/

  /** Pending status to send to the server */
  private ExternalAgentStatusDto pendingStatus;
  
  /** Number of active status batches */
  private int statusBatchCount;
    
  /*---------------------------------------------------------------------------
   * Public API below this point: Manipulating or reading must be synchronized
   *---------------------------------------------------------------------------*/

  public DevAgentImpl(ScheduledExecutorService executor, DevAgentLogger log, DevAgentListener listener) {
    // These asserts only check when assertions are enabled.
    assert executor != null;
    assert log != null;
    assert listener != null;
    this.executor = executor;
    this.log = log;
    this.listener = listener;
    this.gson = GsonFactory.getGson();
    // Starts the retry backoff at its initial value.
    this.timeoutMs = getInitialTimeoutMs();
  }
  
  @Override
  public synchronized void configure(DevAgentConfig config) {
    assert config != null;
    assert config.httpClient != null;
    // Any state other than STOPPED, including CONFIG_ERROR and WAITING_A_BIT, counts as running. A
    // running agent is stopped and restarted so that login uses the new client and server.
    boolean restart = this.state != State.STOPPED;
    if (restart) {
      stop();
    }    
    this.config = config;
    this.httpClient = config.httpClient;
    if (restart) {
      start();      
    }
  }
  
  @Override
  public synchronized void start() {
    // Calls in any state other than STOPPED are only logged. This keeps a second start() from
    // opening a parallel login.
    assert config != null : "configure() must be called before start()";

    log.info("devAgent.start() called in state " + state);
    if (state == State.STOPPED) {
      startLogin();
    }    
  }

  @Override
  public synchronized void stop() {
    log.info("devAgent.stop() called in state " + state);
    // doStop runs before the state changes because it reads the current state to decide whether to
    // report a disconnect.
    doStop();
    this.state = State.STOPPED;
  }

  /**
   * Not synchronized, and the device is bound to this agent but not tracked until addDevice is
   * called.
   */
  @Override
  public DevAgentDevice createDevice(DevAgentDeviceSetupConfig config, DevAgentDeviceListener listener) {
    assert config != null;
    assert listener != null;    
    return new DevAgentDeviceImpl(this, config, listener);
  }

  @Override
  public synchronized void addDevice(DevAgentDevice device) {
    assert device != null;
    assert device instanceof DevAgentDeviceImpl : "Device must be created with agent.createDevice()";
    DevAgentDeviceImpl deviceImpl = (DevAgentDeviceImpl)device;
    assert deviceImpl.setConfig : "You must call device.setConfig() before calling agent.addDevice()";
    
    // Devices are keyed by did, so a device with the same did replaces the earlier map entry.
    devices.put(deviceImpl.did, deviceImpl);
    // Before the agent is connected, the device is picked up instead by startDeviceAuth on the
    // next login.
    if (state == State.GETTING_COMMANDS) {
      // Already connected to server
      deviceImpl.startInitialAuth();
    }
  }
  
  @Override
  public synchronized void removeDevice(DevAgentDevice device) {
    // A null device is ignored.
    if (device == null) {      
      return;
    }
    assert device instanceof DevAgentDeviceImpl : "Device must be created with agent.createDevice()";
    DevAgentDeviceImpl d = devices.remove(((DevAgentDeviceImpl)device).did);
    // Returns when no device with that did was registered.
    if (d == null || d != device) {
      return; // Already removed
    }
    d.agentDisconnected();
    // The batch holds back the status post until the DISCONNECTED entry, and anything the device
    // queued while disconnecting, are in the pending status. The post then goes out as one request
    // from endStatusBatch.
    startStatusBatch();
    ExternalAgentDeviceDto deviceDto = new ExternalAgentDeviceDto();
    // Returns false when no pending status exists, for example before subscription. The DTO is
    // then simply dropped. Its fields can be filled after adding because the list holds the same
    // object.
    if (addPendingDeviceStatusDto(deviceDto)) {
      deviceDto.did = d.did;
      deviceDto.status = ExternalAgentDeviceStatus.DISCONNECTED;
    }
    endStatusBatch();
    // Removing the last device still authenticating lets registration proceed.
    if (state == State.DEVICE_AUTH) {
      // If we are waiting for auth, check now
      checkDeviceAuthComplete();
    }
  }
  
  @Override
  public synchronized InputStreamWithLength readFirmwareImage(String imageId, String subImgId) {
    // Outside GETTING_COMMANDS, the caller gets a stream object carrying the reason instead of an
    // exception.
    if (state != State.GETTING_COMMANDS) {
      return new BrokenInputStreamWithLength("agent not ready to retrieve image");
    }
    // A null sub-image ID defaults to "file".
    if (subImgId == null) {
      subImgId = "file";
    }
    // The completion listener is empty because the result is read through getBinary() and not
    // through the callback.
    DevAgentHttpClient.HttpRequest req = httpClient.createRequest(
      this.config.server.resolve(FIRMWARE_URL+ "/"+imageId+"/"+subImgId),
      REQUEST_TIMEOUT_MS,
      new DevAgentHttpClient.HttpRequestListener() {
        @Override
        public void complete(DevAgentHttpClient.HttpRequest req, int status, Throwable t) {}
      });
    return req.getBinary();
  }
  
  @Override
  public synchronized void measureClockDiscrepancy(DevAgentClockDiscrepancyListener listener) {
    // Cancel any running test
    completeClockSync(null);
    this.clockSyncListener = listener;
    // To protect against negative latency, assume an infinitely bad sync so far
    doClockSync(1, Long.MAX_VALUE, 0);
  }

  private void doClockSync(int attempt, long bestLatencyMs, long bestOffsetMs) {
    // A stopped agent has no server to ask, so the measurement ends with a null result.
    if (this.state == State.STOPPED) {
      completeClockSync(null);
      return;
    }
    // The send time is taken before the request is built, so the measured latency covers the whole
    // exchange.
    final long txMillis = System.currentTimeMillis();
    httpClockSyncRequest = this.httpClient.createRequest(
      this.config.server.resolve(CLOCK_SYNC_URL),
      REQUEST_TIMEOUT_MS,
      new DevAgentHttpClient.HttpRequestListener() {
        @Override
        public void complete(final DevAgentHttpClient.HttpRequest req, final int status, final Throwable error) {          
          // The receive time is taken on the HTTP thread before the hop to the executor, so
          // queueing on the executor is not counted as latency.
          final long rxMillis = System.currentTimeMillis();
          executor.execute(new Runnable() {
            @Override
            public void run() {
              synchronized(DevAgentImpl.this) {
                // Matches only while this is still the current sync request. completeClockSync and
                // doStop null the field to cancel it.
                if (req != DevAgentImpl.this.httpClockSyncRequest) {
                  return; // Cancelled
                }
                DevAgentImpl.this.httpClockSyncRequest = null;
                if (error != null) {
                  handleClockSyncResult(attempt, error.getMessage(), bestLatencyMs, bestOffsetMs);
                  return;
                }
                if (status < 200 || status > 299) {
                  handleClockSyncResult(attempt, "" + status, bestLatencyMs, bestOffsetMs);
                  return;
                }
                ExternalAgentClockSyncDto data;
                try {
                  data = gson.fromJson(req.getResponseText(), ExternalAgentClockSyncDto.class);
                  // The server times t1 and t2 are sent as 0 in the request body, so a zero means
                  // the server did not fill them in.
                  if (data == null || data.t1 == 0 || data.t2 == 0) {
                    handleClockSyncResult(attempt, "data not received from server", bestLatencyMs, bestOffsetMs);
                    return;                  
                  }
                  long latencyMs = rxMillis - txMillis;
                  Long offsetMs = computeOffset(txMillis, rxMillis, data);
                  // Only a sample with lower latency replaces the best. For example, a best of 300
                  // ms and a new sample of 120 ms with offset -40 continue with (120, -40), while
                  // a new 350 ms sample keeps (300, old offset).
                  if (offsetMs == null || latencyMs >= bestLatencyMs) {
                    handleClockSyncResult(attempt, null, bestLatencyMs, bestOffsetMs);
                  } else {
                    handleClockSyncResult(attempt, null, latencyMs, offsetMs);
                  }
                } catch (Throwable t) {
                  handleClockSyncResult(attempt, t.getMessage(), bestLatencyMs, bestOffsetMs);
                }
              }
            }
          });
        }
      });
    // The request body is a fixed JSON object. Only t1 and t2 are read back from the reply.
    httpClockSyncRequest.postJson("{\"t0\":1,\"t1\":0,\"t2\":0,\"t3\":0}");
  }
  
  /**
   * Reports a discrepancy only when the server times fall outside the local send and receive
   * window. For example, tx=1000, rx=1200, t1=900 gives -100, and tx=1000, rx=1200, t1=1050,
   * t2=1300 gives +100. Any skew that fits inside the round trip cannot be measured and gives 0.
   */
  final Long computeOffset(long txMillis, long rxMillis, ExternalAgentClockSyncDto data) {
    // Check response times. If the request has arrived at the server before we sent it, we have
    // an outlier with negative latency and therefore infinite bandwidth. You've heard of
    // the InfiniBand interconnect? The server has a much faster one than us apparently :-)
    if (txMillis > data.t1) {
      // Skew is too large - request appears to have arrived before we sent it
      return data.t1 - txMillis;
    }

    // Check response times. If the response has not arrived at the server before we sent it, we
    // again have an outlier with negative latency and therefore negative bandwidth...
    if (rxMillis < data.t2) {
      // Skew is too large in the reverse direction - response appears to have arrived before we sent it.
      return data.t2 - rxMillis;
    }

    // Server times lie within the local window, so no discrepancy can be shown.
    return 0L;
  }

  /**
   * Errors do not reset the best values, so a failed attempt still leads to the next one with the
   * best sample so far.
   */
  final void handleClockSyncResult(int attempt, String error, long bestLatencyMs, long bestOffsetMs) {
    log.info("Clock sync attempt " + attempt + ": " +
      (error == null ? "success" : "error: " + error) +
      (bestLatencyMs < Long.MAX_VALUE ? " latency=" + bestLatencyMs + "ms, offset=" + bestOffsetMs + "ms)" : ""));
    
    // For example, attempt 1 at 250 ms retries and attempt 2 at 80 ms completes at once. On
    // attempt 3, a best of 4000 ms is accepted, while 6000 ms, or Long.MAX_VALUE when every
    // attempt failed, reports null.
    if (attempt < MAX_CLOCK_SYNC_ATTEMPTS) {
      // Try to beat the current best, continue trying until the right number of attempts
      if (bestLatencyMs < CLOCK_SYNC_DESIRED_LATENCY_MS) {
        completeClockSync(bestOffsetMs);
      } else {
        doClockSync(attempt + 1, bestLatencyMs, bestOffsetMs);
      }
    } else {
      if (bestLatencyMs < CLOCK_SYNC_REQUIRED_LATENCY_MS) {
        completeClockSync(bestOffsetMs);
      } else {
        completeClockSync(null);
      }
    }
  }
    
  /**
   * Looks up a configured handler by command type. It returns null when no configuration or no
   * handler map is set.
   */
  DevAgentAdditionalCommandHandler getCommandHandler(String type) {
    if (config != null && config.additionalCommands != null) {
      return config.additionalCommands.get(type);
    }
    return null;    
  }
  
  private void startLogin() {
    // Set before the checks so that a configuration error then moves the state to CONFIG_ERROR.
    this.state = State.LOGGING_IN;

    // Check configuration
    if (config.apiKey == null) {
      handleConfigError("No apiKey specified");
      return;
    }
    if (config.apiSecret == null) {
      handleConfigError("No apiSecret specified");
      return;
    }
    if (config.server == null) {
      handleConfigError("No server specified");
      return;
    }
    logInfo("starting login using api key %s", config.apiKey);
    
    // Called before every attempt, including each retry after a failure.
    listener.agentConnecting();
    
    // Create request
    httpRequest = httpClient.createRequest(
        config.server.resolve(AUTH_URL),
        REQUEST_TIMEOUT_MS,
        jsonSuccessListener(LoginResponseDto.class, new SuccessfulResponseListener<LoginResponseDto>() {
          @Override
          public void handleResponse(LoginResponseDto data) throws Throwable {
            // Each throw below is caught in httpListener and leads to handleRequestError, which
            // retries with backoff.
            if (data == null) {
              throw new IOException("No data returned");
            }
            if (!data.success) {
              throw new IOException("Authorization failed");
            }
            startDeviceAuth();
          }
        }));
    // The API key and secret are sent as digest credentials, and the body is empty.
    httpRequest.setDigestAuth(config.apiKey, config.apiSecret);
    httpRequest.postJson(null);
  }
  
  /**
   * Login succeeded. Each device now proves its keys before the agent registers.
   */
  private void startDeviceAuth() {
    state = State.DEVICE_AUTH;
    for (DevAgentDeviceImpl device : devices.values()) {
      device.startInitialAuth();
    }
    // Send all the device auth challenges before starting registration
    sendNextServerRequest();
    // With no devices, or none still authenticating, registration starts at once.
    checkDeviceAuthComplete();    
  }

  /**
   * Called whenever a device's auth may have finished, and by removeDevice. Outside DEVICE_AUTH it
   * does nothing.
   */
  void checkDeviceAuthComplete() {
    if (state == State.DEVICE_AUTH && haveAllDevicesCompletedAuth()) {
      startRegisterAgent();
    }
  }

  private boolean haveAllDevicesCompletedAuth() {
    for (DevAgentDeviceImpl device : devices.values()) {
      if (device.isAuthInProgress()) {
        return false;
      }
    }
    return true;
  }

  private void startRegisterAgent() {
    state = State.REGISTERING;
    // Login and device auth succeeded, so the retry backoff starts over for the next failure.
    timeoutMs = getInitialTimeoutMs();
    // Reported here rather than at login, matching isConnected(), which counts REGISTERING as
    // connected.
    listener.agentConnected();
    
    // Generate capabilities
    ArrayList<String> capabilities = new ArrayList<>(5);
    capabilities.add(ExternalAgentCapability.device_configuration.name());
    capabilities.add(ExternalAgentCapability.upload_file.name());
    capabilities.add(ExternalAgentCapability.delete_file.name());
    capabilities.add(ExternalAgentCapability.upload_idle.name());
    if (!config.noUpgrade) {
      capabilities.add(ExternalAgentCapability.firmware_upgrade.name());
    }
    if (config.allowFactoryReset) {
      capabilities.add(ExternalAgentCapability.factory_reset.name());
    }
    // The upload_absolute_url capability is advertised only when singleEndpoint is off.
    if (!config.singleEndpoint) {
      capabilities.add(ExternalAgentCapability.upload_absolute_url.name());      
    }
    if (config.useBlePairingDb) {
      capabilities.add(ExternalAgentCapability.ble_pairing_db.name());      
    }
    if (config.additionalCapabilities != null) {
      capabilities.addAll(config.additionalCapabilities);
    }
    
    // Create request
    ExternalAgentDto dto = new ExternalAgentDto();
    dto.agentId = config.did;
    dto.agentType = (config.agentType != null ? config.agentType : "devagent");
    dto.agentCapabilities = capabilities.toArray(new String[capabilities.size()]);
    // agentOpaque is merged into the serialized tree so configuration can add fields to the
    // registration body.
    JsonElement dtoTree = gson.toJsonTree(dto);
    if (config.agentOpaque != null) {
      Util.merge(dtoTree, Util.safeConvertOpaqueToTree(this, config.agentOpaque));
    }
    httpRequest = httpClient.createRequest(
        config.server.resolve(REGISTER_URL),
        REQUEST_TIMEOUT_MS,
        jsonSuccessListener(RegisterResponseDto.class, new SuccessfulResponseListener<RegisterResponseDto>() {
          @Override
          public void handleResponse(RegisterResponseDto data) throws Throwable {
            // Cleared on every registration so capabilities from an earlier connection do not
            // carry over. A missing features list leaves the set empty.
            serverCaps.clear();
            if (data != null && data.interfaceVersion != null && data.interfaceVersion.features != null) {
              for (ServerApiCapability serverCap : data.interfaceVersion.features) {
                serverCaps.add(serverCap);
              }
            }            
            startCreateFeed();            
          }
        }));
    httpRequest.postJson(gson.toJson(dtoTree));
  }

  /**
   * True only when the last registration reply listed multi_file_asset.
   */
  boolean supportsMultiFileAssets() {
    return serverCaps.contains(ServerApiCapability.multi_file_asset);
  }

  private void startCreateFeed() {
    state = State.CREATING_FEED;
    
    // Create request
    httpRequest = httpClient.createRequest(
        config.server.resolve(FEED_URL),
        REQUEST_TIMEOUT_MS,
        jsonSuccessListener(CreateFeedResponseDto.class, new SuccessfulResponseListener<CreateFeedResponseDto>() {
          @Override
          public void handleResponse(CreateFeedResponseDto data) throws Throwable {
            if (data == null) {
              throw new IOException("No response to feed creation");
            }
            if (data.feedId == null) {
              throw new IOException("No feed ID send in response to to feed creation");
            }
            // The feed ID is kept for the subscription and for every command poll URL.
            feedId = data.feedId;
            startSubscribe();            
          }          
        }));
    httpRequest.postJson(null);
  }
  
  private void startSubscribe() {
    this.state = State.SUBSCRIBING;
    
    // Create request
    ExternalAgentSubscriptionDto dto = new ExternalAgentSubscriptionDto();
    dto.feedId = this.feedId;
    dto.agentId = config.did;
    httpRequest = httpClient.createRequest(
        config.server.resolve(SUBSCRIBE_URL),
        REQUEST_TIMEOUT_MS,
        jsonSuccessListener(CreateSubscriptionResponseDto.class, new SuccessfulResponseListener<CreateSubscriptionResponseDto>() {
          @Override
          public void handleResponse(CreateSubscriptionResponseDto data) throws Throwable {
            if (data == null) {
              throw new IOException("No response to subscription creation");
            }
            // Each new subscription reads the feed from event 1.
            nextFeedEventId = 1;
            // Counts successful subscriptions. Command callbacks compare it to drop responses
            // meant for an earlier connection.
            connectCount++;
            // The pending status must exist before commands arrive, since command responses are
            // added to it.
            startServerRequests();
            startGetCmds();            
          }
        }));
    httpRequest.postJson(gson.toJson(dto));
  }
  
  /**
   * Polls in a loop: each successful reply moves nextFeedEventId to the server's nextId and starts
   * the next poll at once. Any failure restarts login. Because it uses httpCmdRequest, it runs
   * alongside the request in httpRequest.
   */
  private void startGetCmds() {
    this.state = State.GETTING_COMMANDS;
    
    // Create request
    String feedEventUrl = String.format(API_FEEDS_URL_FORMAT, feedId, nextFeedEventId);
    httpCmdRequest = httpClient.createRequest(
        config.server.resolve(feedEventUrl),
        GET_CMDS_LONG_POLL_TIMEOUT_MS,
        jsonSuccessListener(FeedEventSetDto.class, new SuccessfulResponseListener<FeedEventSetDto>() {
          @Override
          public void handleResponse(FeedEventSetDto data) throws Throwable {
            if (data == null) {
              throw new IOException("No response to command poll");
            }
            nextFeedEventId = data.nextId;
            if (data.data != null) {
              // Events are taken in the map's iteration order, and events without agentCommands
              // are skipped.
              for (FeedEventDto event:data.data.values()) {
                if (event.agentCommands != null) {
                  processAgentCommands(event.agentCommands);
                }
              }
            }
            startGetCmds();
          }
        }));
    httpCmdRequest.getJson();
  }

  private void startServerRequests() {
    // Clearing the old status first makes createPendingStatus start the sequence again at 1 for
    // the new connection.
    pendingStatus = null;
    createPendingStatus();
    for (DevAgentDeviceImpl device : devices.values()) {
      device.beginStatusUpdates();
    }
  }
  
  /**
   * The sequence runs 1, 2, ..., 10000 and then wraps: after 9999 comes 10000, and after 10000
   * comes 1 + 0 = 1. Each status also carries the number before it.
   */
  private void createPendingStatus() {
    Integer lastSequenceNumber = (pendingStatus == null ? null : pendingStatus.sequenceNumber);
    pendingStatus = new ExternalAgentStatusDto();
    pendingStatus.agentId = config.did;
    pendingStatus.sequenceNumber = (lastSequenceNumber == null ? 1 : 1 + lastSequenceNumber % 10000);
    pendingStatus.lastSequenceNumber = lastSequenceNumber;
    // Devices drop their link to the old status, which has been handed off for sending or
    // discarded.
    for (DevAgentDeviceImpl device : devices.values()) {
      device.pendingStatus = null;
    }
  }
  
  ////////////////////////////////////////////////////////////
  // Server request state machine
  
  void startStatusBatch() {
    statusBatchCount++;
  }

  void endStatusBatch() {
    // Sending starts only when the last open batch closes and nothing else is in flight.
    if (--statusBatchCount == 0 && serverReqState == ServerRequestState.IDLE) {
      sendNextServerRequest();
    }
  }

  /**
   * When busy, the work is picked up after the current item finishes. When stopped, the call is
   * ignored.
   */
  void deviceWorkRequired() {
    if (serverReqState == ServerRequestState.IDLE) {
      sendNextServerRequest();
    }
  }

  /**
   * Called when a work item or status post finishes, and chains to the next item.
   */
  void completedWorkItem() {
    if (serverReqState == ServerRequestState.BUSY) {
      sendNextServerRequest();
    }
  }
  
  private void sendNextServerRequest() {
    // Set before starting work, so a deviceWorkRequired call made during startWork sees BUSY and
    // does not start a second item.
    serverReqState = ServerRequestState.BUSY;

    // Device work takes priority over status posts. IDLE is set only when neither has anything to
    // send.
    if (startDeviceWork()) {
      return;
    }
    if (startSendStatusRequest()) {
      return;
    }
    
    serverReqState = ServerRequestState.IDLE;
  }
  
  /**
   * Starts one item from the first device in map order that has work, so later devices wait until
   * earlier ones have none.
   */
  private boolean startDeviceWork() {
    for (DevAgentDeviceImpl impl:devices.values()) {
      if (impl.startWork()) {
        return true;
      }
    }
    return false;
  }
  
  private boolean startSendStatusRequest() {
    // Nothing is sent during an open batch, while disconnected, or when the status holds neither
    // device statuses nor command responses.
    if (statusBatchCount > 0 || pendingStatus == null ||
      (pendingStatus.deviceStatuses == null && pendingStatus.commandResponses == null)) {
      return false;
    }

    // Send status update
    ExternalAgentStatusDto dto = pendingStatus;
    createPendingStatus();   
    httpRequest = httpClient.createRequest(
      config.server.resolve(STATUS_URL),
      REQUEST_TIMEOUT_MS,
      httpListener(new ResponseListener<String>() {
        @Override
        public void handleResponse(int status, String data) throws Throwable {
          // A non-2xx reply restarts login like any other request error.
          if (status < 200 || status > 299) {
            handleRequestError(status, null, "Error sending status");
            return;
          }
          completedWorkItem();
        }
      }));
    // The configured attachment listener is preferred. Otherwise the request itself is used if it
    // implements the interface. Either list is passed as null when it has no entries.
    if (dto.deviceStatuses != null) {
      DevAgentAttachmentListener attachmentListener = config.attachmentListener;
      if (attachmentListener == null && httpRequest instanceof DevAgentAttachmentListener) {
        attachmentListener = (DevAgentAttachmentListener)httpRequest;
      }
      if (attachmentListener != null) {
        List<String> attached = null;
        List<String> detached = null;
        for (ExternalAgentDeviceDto device : dto.deviceStatuses) {
          // DISCONNECTED entries count as detached and entries with a type as attached. Entries
          // with neither, such as plain status changes, are in neither list.
          if (device.status == ExternalAgentDeviceStatus.DISCONNECTED) {
            (detached != null ? detached : (detached = new ArrayList<String>())).add(device.did);
          } else if (device.type != null) {
            (attached != null ? attached : (attached = new ArrayList<String>())).add(device.did);
          }
        }
        attachmentListener.setAttachment(attached, detached);
      }
    }
    httpRequest.postJson(gson.toJson(dto));
    return true;
  }

  /**
   * Uses the shared httpRequest slot. Every status except 401 is passed to the device, including
   * errors, with null data for non-2xx or undecodable replies. A 401 or a transport error restarts
   * login.
   */
  void sendAuthChallenge(final DevAgentDeviceImpl device, KeyDto key, final KeyChallengeGenerator.Challenge challenge) {
    ExternalAgentChallengeDto dto = new ExternalAgentChallengeDto();
    dto.challenge = challenge.challenge;
    dto.keyFingerprint = key.fingerprint;
    dto.keyDesc = key.description;
    httpRequest = httpClient.createRequest(
      this.config.server.resolve(AUTH_CHALLENGE_URL),
      REQUEST_TIMEOUT_MS,
      jsonListener(ExternalAgentChallengeResponseDto.class, new ResponseListener<ExternalAgentChallengeResponseDto>() {
        @Override
        public void handleResponse(int status, ExternalAgentChallengeResponseDto data) throws Throwable {
          device.authChallengeResponse(challenge, status, data);
        }
      }));
    httpRequest.postJson(gson.toJson(dto));
  }
  
  /**
   * Each device keeps its own upload slot. Errors go to the device's uploadComplete rather than
   * restarting login.
   */
  void sendUpload(final DevAgentDeviceImpl device, DevAgentFile file, long offset, String url) {
    device.uploadRequest = httpClient.createRequest(
      this.config.server.resolve(url),
      REQUEST_TIMEOUT_MS,
      new DevAgentHttpClient.HttpRequestListener() {
        @Override
        public void complete(final DevAgentHttpClient.HttpRequest req, final int status, final Throwable t) {
          executor.execute( new Runnable() {
            @Override
            public void run() {
              synchronized(DevAgentImpl.this) {
                // A reply for an upload that has since been replaced or cleared is ignored.
                if (req == device.uploadRequest) {
                  device.uploadRequest = null;
                  device.uploadComplete(status, t);
                }
              }
            }
          });
        }        
      });
    device.uploadRequest.putFile(device, file, offset);    
  }

  /**
   * Not synchronized and not stored in any field, so stop() does not abort it. Failures are only
   * logged.
   */
  @Override
  public void sendTouchAssign(String agentId, String input) {
    final DevAgentHttpClient.HttpRequest touchRequest = httpClient.createRequest(
      this.config.server.resolve(TOUCH_ASSIGN_URL),
      REQUEST_TIMEOUT_MS,
      new DevAgentHttpClient.HttpRequestListener() {
        @Override
        public void complete(final DevAgentHttpClient.HttpRequest req, final int status, final Throwable t) {
          executor.execute(() -> {
            synchronized(DevAgentImpl.this) {
              if (t != null) {
                logError(t, "Error sending touch assign");
              } else if (status < 200 || status > 299) {
                logError("Error sending touch assign: %s", status);
              }
            }
          });
        }        
      });
    // gson.toJson quotes and escapes both strings, so they are embedded as JSON values.
    touchRequest.postJson(String.format("{\"agentId\":%s,\"input\":%s}", gson.toJson(agentId), gson.toJson(input)));    
  }

  
  /**
   * Returns false when no status is pending, which is before subscription or after a stop.
   */
  boolean addPendingDeviceStatusDto(ExternalAgentDeviceDto dto) {
    if (pendingStatus != null) {
      if (pendingStatus.deviceStatuses == null) {
        pendingStatus.deviceStatuses = new ArrayList<ExternalAgentDeviceDto>();
      }
      pendingStatus.deviceStatuses.add(dto);
      return true;
    }
    return false;
  }
  
  /**
   * Called to process a set of agent commands received from the server 
   */
  protected void processAgentCommands(List<JsonObject> agentCommands) {
    // Process all the commands in the current context
    final int issuedConnectCount = connectCount; 
    for (JsonObject cmdJson : agentCommands) {
      ExternalAgentCommandDto cmd;
      try {
        // A command that fails to decode is skipped and gets no response.
        cmd = gson.fromJson(cmdJson, ExternalAgentCommandDto.class);
      } catch (Throwable t) {
        log.error(t, "failed to decode command");
        continue;
      }

      final ExternalAgentCommandResponseDto responseDto = new ExternalAgentCommandResponseDto();
      responseDto.id = cmd.id;

      // The callback may be completed later or from another thread, so it synchronizes on the
      // agent.
      CommandCallback callback = new CommandCallback() {
        boolean done;

        @Override
        public ExternalAgentCommandResponseDto getResponse() {
          return responseDto;
        }

        @Override
        public void complete(boolean success) {
          synchronized(DevAgentImpl.this) {
            // Drops a second completion, a completion from an earlier connection, and a completion
            // after a stop.
            if (done || connectCount != issuedConnectCount || pendingStatus == null) {
              return;
            }
            done = true;
            responseDto.success = success;
            // The batch lets endStatusBatch post the response at once if the request machine is
            // idle.
            startStatusBatch();
            if (pendingStatus.commandResponses == null) {
              pendingStatus.commandResponses = new ArrayList<>();
            }
            pendingStatus.commandResponses.add(responseDto);
            endStatusBatch();
          }
        }
      };
      
      // A command without a known device or a type is answered as failed right away.
      DevAgentDeviceImpl device = cmd.did == null ? null : devices.get(cmd.did);        
      if (device == null || cmd.type == null) {
        // Complete as failed immediately
        callback.complete(false);
      } else {
        // Ask device to process
        device.processCommand(cmd, cmdJson, callback);
      }
    }
  }

  /**
   * Wraps a listener so completion runs on the executor under the agent's monitor and only for the
   * current request. Despite its name, onSuccess receives every status except 401.
   */
  private DevAgentHttpClient.HttpRequestListener httpListener(final ResponseListener<String> onSuccess) {
    return new DevAgentHttpClient.HttpRequestListener() {
      @Override
      public void complete(final DevAgentHttpClient.HttpRequest req, final int status, final Throwable reqt) {
        executor.execute(new Runnable() {
          @Override
          public void run() {
            synchronized (DevAgentImpl.this) {
              // The field is cleared before handling, so the handler may store a new request in
              // it.
              if (req == httpRequest) {
                // Autentication and other steps
                httpRequest = null;
              } else if (req != httpCmdRequest) {
                return; // Cancelled
              } else {
                // Cmd response
                httpCmdRequest = null;
              }
              String response = req.getResponseText();
              // A 401 or a transport error restarts login without calling onSuccess.
              if (status == 401 || reqt != null) {
                // If auth error or other error thrown on background thread, restart login
                handleRequestError(status, reqt, response);
                return;
              }
              try {
                onSuccess.handleResponse(status, response);
              } catch(Throwable t) {
                // A throw from the handler, including an IOException for a bad reply, becomes a
                // request error and a retry.
                handleRequestError(status, t, null);
              }
            }
          }
        });
      }
    };
  }

  /**
   * Only 2xx bodies are decoded. Other statuses reach onData with null data.
   */
  private <T> DevAgentHttpClient.HttpRequestListener jsonListener(final Class<T> cls, final ResponseListener<T> onData) {
    return httpListener(new ResponseListener<String>() {
      @SuppressWarnings("hiding")
      @Override
      public void handleResponse(int status, String response) throws Throwable {
        T data = null;
        if (status >= 200 && status <= 299) {
          try {
            data = gson.fromJson(response, cls);
          } catch(Throwable t) {
            logError(t, "Error decoding response");
            // A body that fails to decode is reported as status 422 with null data, so the callee
            // treats it as a failure.
            status = 422;
          }
        }
        onData.handleResponse(status, data);
      }
    });
  }
  
  private <T> DevAgentHttpClient.HttpRequestListener jsonSuccessListener(
    final Class<T> cls,
    final SuccessfulResponseListener<T> onData)
  {
    return httpListener(new ResponseListener<String>() {
      @SuppressWarnings("hiding")
      @Override
      public void handleResponse(int status, String response) throws Throwable {
        if (status >= 200 && status <= 299) {
          // A decode exception propagates to httpListener and becomes a request error.
          T data = gson.fromJson(response, cls);
          onData.handleResponse(data);
        } else {
          handleRequestError(status, null, response);
        }
      }
    });
  }
  
  /**
   * Only logs and parks the agent, and no retry timer is set.
   */
  private void handleConfigError(String error) {
    logError("DevAgent configuration error: " + error);
    state = State.CONFIG_ERROR;
  }

  final void handleRequestError(int status, Throwable t, String response) {
    // SocketException is a subclass of IOException, so the first test covers both, and only the
    // message is logged. Other throwables are logged with their trace.
    if (t instanceof SocketException || t instanceof IOException) {
      logError("Request error %s - wait %sms : %s (%s)", state, timeoutMs, t.getMessage(), response);
    } else if (t != null) {
      logError(t, "Request error %s - wait %sms (%s)", state, timeoutMs, response);
    } else {
      logError("Request error %s - wait %sms : %s", state, timeoutMs, status);
      if (!Util.isEmpty(response)) {
        logTrace("Error detail: %s", response);
      }
    }
    // Every request error stops the agent and schedules a new login.
    waitAbit();
  }

  private void doStop() {
    // Computed before anything changes, so agentDisconnected is only reported after a matching
    // agentConnected.
    boolean notifyDisconnected = isConnected();
    DevAgentHttpClient.HttpRequest req = httpRequest;
    // Each field is cleared before abort, so a completion fired by the abort no longer matches and
    // is ignored.
    httpRequest = null;
    if (req != null) {
      req.abort();
    }
    req = httpCmdRequest;
    httpCmdRequest = null;
    if (req != null) {
      req.abort();
    }
    completeClockSync(null);
    // Stops the server request machine, so device work and status triggers are ignored until it
    // restarts.
    serverReqState = ServerRequestState.STOPPED;
    if (waitTimer != null) {
      // cancel(false) does not interrupt a timer already running, and that task checks the state
      // itself.
      waitTimer.cancel(false);
      waitTimer = null;
    }
    for (DevAgentDeviceImpl device : devices.values()) {
      device.agentDisconnected();
    }
    // With no pending status, later command responses and device statuses are dropped.
    pendingStatus = null;
    if (notifyDisconnected) {
      listener.agentDisconnected();
    }
  }

  /**
   * Clears both fields before calling the listener, so a listener that starts a new measurement
   * begins clean. A listener's exception is logged.
   */
  private void completeClockSync(Long resultMs) {
    DevAgentClockDiscrepancyListener l = clockSyncListener;
    clockSyncListener = null;
    DevAgentHttpClient.HttpRequest req = httpClockSyncRequest;
    httpClockSyncRequest = null;
    if (req != null) {
      req.abort();
    }
    if (l != null) {
      try {
        l.clockSyncComplete(resultMs);
      } catch(Throwable t) {
        log.error(t, "Error calling clockSyncComplete");
      }
    }    
  }
  
  /**
   * Connected means login and device auth succeeded, matching where agentConnected is reported.
   */
  private boolean isConnected() {
    switch(state) {
      case REGISTERING:
      case CREATING_FEED:
      case SUBSCRIBING:
      case GETTING_COMMANDS:
        return true;
      default:
        return false;
    }
  }
  
  private void waitAbit() {
    // Stops before changing the state, so doStop still sees the state that failed.
    doStop();
    this.state = State.WAITING_A_BIT;
    // Set timer which increases the next wait time
    int timeoutMs = this.timeoutMs;
    this.timeoutMs = getNextTimeoutMs(timeoutMs);
    this.waitTimer = executor.schedule(new Runnable() {
      @Override
      public void run() {
        synchronized(DevAgentImpl.this) {
          // A timer firing after stop() or a new start() finds another state and does nothing.
          if (state == State.WAITING_A_BIT) {
            waitTimer = null;
            startLogin();
          }
        }
      }      
    }, timeoutMs, TimeUnit.MILLISECONDS);
  }

  static int getInitialTimeoutMs() {
    return RETRY_TIMEOUT_INITIAL_MS;
  }

  /**
   * For example, 1 becomes 1001, and 9001 becomes min(10001, 10000) = 10000.
   */
  static int getNextTimeoutMs(int timeoutMs) {
    return Math.min(timeoutMs + RETRY_TIMEOUT_BACKOFF_MS, RETRY_TIMEOUT_MAX_MS);
  }
  
  void execute(Runnable runnable) {
    executor.execute(runnable);
  }

  /**
   * Formatting is skipped when there are no params, so a message containing '%' is logged as it
   * is.
   */
  void logInfo(String msg, Object... params) {    
    log.info(params.length == 0 ? msg : String.format(msg, params));
  }

  void logTrace(String msg, Object... params) {    
    log.trace(params.length == 0 ? msg : String.format(msg, params));
  }

  void logError(String msg, Object... params) {    
    log.error(params.length == 0 ? msg : String.format(msg, params));
  }

  void logError(Throwable t, String msg, Object... params) {    
    log.error(t, params.length == 0 ? msg : String.format(msg, params));
  }
}
