/*
 * Registers this recorder as an "ivr" device with a remote device-agent server and keeps that
 * server informed of its state. The constructor wires things up in order: an HTTP client, the
 * agent configuration with an extra WS_STREAM_CONNECT command, the device and its listener, the
 * GPIO expressions, a WebSocket client, and one stream client per live-view channel. GPIO changes,
 * parsed GPS fixes and recorder updates all change one shared status object under this instance's
 * lock and then push it to the device. Nothing connects until setConnectPolicy(true), and shutdown
 * removes what the constructor registered.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.devAgent.DevAgent;
import com.albenex.devAgent.DevAgentAdditionalCommandHandler;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentDeviceConfig;
import com.albenex.devAgent.DevAgentDeviceListener;
import com.albenex.devAgent.DevAgentDeviceSetupConfig;
import com.albenex.devAgent.DevAgentFactory;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentListener;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.ivr.gpio.GpioExpressionListener;
import com.albenex.pss.ivr.gpio.GpioExpressionManager;
import com.albenex.pss.ivr.gpio.GpioValue;
import com.albenex.pss.ivr.gpio.InvalidGpioExpressionException;
import com.albenex.pss.ivr.gps.LocalGpsSource;
import com.albenex.pss.ivr.gps.LocalGpsSourceParsedNmeaListener;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.ivr.IvrBehaviourConfigDto;
import com.albenex.pss.manager.logic.tvm.DevAgentConnectionStatus;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.eclipse.jetty.websocket.client.WebSocketClient;

public class IvrDevAgent {
	private static final Log LOG = Log.makeLog();
	/**
	 * Largest binary WebSocket message the stream clients accept, in bytes.
	 */
	private static final int MAX_WS_MESSAGE_SIZE = 8000000;
	private Logic logic;
	private IvrDevAgentRecorderStateProvider recorder;
	/**
	 * Kept in a field so shutdown removes the same listener object the constructor added.
	 */
	private PssServerListener.IvrRecordingStateListener serverListener = () -> recorderStateUpdated();
	private LocalGpsSource gpsSource;
	/**
	 * The method reference is stored once for the same reason: add and remove must get one object.
	 */
	private LocalGpsSourceParsedNmeaListener gpsListener = this::handleNmeaLine;
	private DevAgent devAgent;
	private final DevAgentListenerImpl devAgentListener;
	private DevAgentDevice devAgentDevice;
	private IvrDevAgentHttpClient httpClient;
	private GpioExpressionManager gpioManager;
	private GpioExpressionListener gpioListener;
	/**
	 * Latest GPIO values in registration order: index 0 is streaming, 1 is recording, then one
	 * entry per status input. It stays null until the first change arrives.
	 */
	private GpioValue[] gpioStates;
	/**
	 * One status object is reused and changed under the instance lock, then handed to the device
	 * after each change.
	 */
	private IvrDeviceCustomStatus status = new IvrDeviceCustomStatus();
	private WebSocketClient webClient;
	private List<AlbenexStreamClient> streamClients = new ArrayList<>();
	private URI baseWsUri;
	/**
	 * Names of the status inputs, parallel to gpioStates starting at index 2.
	 */
	private String[] agentStatusInputNames;
	/**
	 * Starts false, so the agent stays idle until setConnectPolicy(true) is called.
	 */
	private boolean connectPolicy;

	public IvrDevAgent(Logic logic, IvrBehaviourConfigDto.IvrDevAgentConfigDto config,
			ScheduledExecutorService executor, List<LocalVideoChannel> channels,
			List<IvrBehaviourConfigDto.IvrDevAgentStatusElementDto> agentStatusInputs, GpioExpressionManager gpioManager,
			IvrDevAgentRecorderStateProvider recorder, LocalGpsSource gpsSource, PssServerListenerSet listener)
			throws IOException, URISyntaxException, InvalidGpioExpressionException {
		this.logic = logic;
		this.recorder = recorder;
		// With hideGps set, the source is dropped, so no GPS listener is registered and geoFix is
		// never set.
		this.gpsSource = config.hideGps ? null : gpsSource;
		final DevAgentLoggerImpl logger = new DevAgentLoggerImpl();
		this.devAgentListener = new DevAgentListenerImpl(listener);
		this.devAgent = DevAgentFactory.createAgent(executor, logger, devAgentListener);
		try {
			this.httpClient = new IvrDevAgentHttpClient(true);
		} catch (Exception e) {
			throw new IOException("Failed to startup devAgent HTTP client", e);
		}
		try {
			final URI webUri = new URI(config.uri);
			final DevAgentConfig daConfig = new DevAgentConfig();
			daConfig.server = webUri;
			daConfig.apiKey = config.key;
			daConfig.apiSecret = config.secret;
			daConfig.httpClient = this.httpClient;
			daConfig.did = config.did;
			daConfig.additionalCapabilities = CollectionUtil.list(ExternalAgentCapability.ws_stream.name());
			daConfig.additionalCommands = new HashMap<>();
			// The cast holds because the device below is created with a
			// DevAgentDeviceListenerImpl, which the agent passes back as the listener argument.
			daConfig.additionalCommands.put(ExternalAgentCommandAdto.CommandType.WS_STREAM_CONNECT.name(),
					(d, l, c, cb) -> ((DevAgentDeviceListenerImpl) l).wsStreamConnect(d, c, cb));
			this.devAgent.configure(daConfig);
			final DevAgentDeviceSetupConfig dadc = new DevAgentDeviceSetupConfig();
			dadc.deviceType = "ivr";
			dadc.did = config.did;
			dadc.customStatusHandler = new IvrDeviceCustomStatusHandler(channels);
			this.devAgentDevice = this.devAgent.createDevice(dadc, new DevAgentDeviceListenerImpl());
			this.devAgentDevice.setConfigInfo(config.name, null, null, config.shareableKey, null, null);
			this.devAgentDevice.setLocation(false, 0, null, null);
			this.devAgent.addDevice(devAgentDevice);

			// Order matters because buildGpioStatus expects streaming first, recording second and
			// the status inputs after. For example, two status inputs give four expressions, and
			// gpioStates[2] belongs to the first input's name.
			final List<GpioExpressionManager.Expression> expressions = new ArrayList<>();
			expressions.add(gpioManager.getLevel(config.streamingExpr, true));
			expressions.add(gpioManager.getLevel("recording", false));
			for (final IvrBehaviourConfigDto.IvrDevAgentStatusElementDto se : agentStatusInputs) {
				expressions.add(gpioManager.getLevel(se.input, false));
			}
			this.agentStatusInputNames = agentStatusInputs.stream().map(i -> i.name).collect(Collectors.toList())
					.toArray(new String[0]);
			this.gpioManager = gpioManager;
			this.gpioListener = v -> streamingStateChanged(v);
			gpioManager.addListener(gpioListener,
					expressions.toArray(new GpioExpressionManager.Expression[expressions.size()]));

			this.webClient = new WebSocketClient(this.httpClient.getHttpClient());
			this.webClient.setMaxBinaryMessageSize(MAX_WS_MESSAGE_SIZE);
			try {
				this.webClient.start();
			} catch (Exception e) {
				throw new IOException("Failed to start web socket client", e);
			}
			this.baseWsUri = new URI("http".equals(webUri.getScheme()) ? "ws" : "wss", null, webUri.getHost(),
					webUri.getPort(), webUri.getPath(), null, null);

			// control streams based on channels
			for (final LocalVideoChannel channel : channels) {
				if (channel.getLiveViewVideo() == null) {
					continue;
				}
				final AlbenexStreamClient client = new AlbenexStreamClient(this.webClient, executor);
				client.setSource(channel.getLiveViewVideo().getSrc());
				this.streamClients.add(client);
			}
			// With no channel offering live view and a logic present, one client still exists so
			// stream commands succeed, fed by the blue screen source instead of video.
			if (this.streamClients.isEmpty() && logic != null) {
				final AlbenexStreamClient client = new AlbenexStreamClient(this.webClient, executor);
				client.setSource(
						logic.deviceLogic().getLiveStreamManager().getBlueScreen(UiBundle.Key.StreamOperatorNotAssigned));
				this.streamClients.add(client);
			}
		} catch (Exception e) {
			// Undoes the setup reached before the failure, then rethrows the original exception.
			// gpioListener and webClient are non-null only once their setup step was reached.
			if (this.gpioListener != null) {
				this.gpioManager.removeListener(this.gpioListener);
			}
			if (this.webClient != null) {
				try {
					this.webClient.stop();
				} catch (Exception se) {
					LOG.error(se, "Failed to stop web socket client");
				}
			}
			this.devAgent.stop();
			this.httpClient.close();
			throw e;
		}

		// listen for GPS data
		if (this.gpsSource != null) {
			this.gpsSource.addParsedListener(gpsListener);
		}

		// listen for recorder state updates
		if (logic != null) {
			logic.addServerListener(serverListener);
		}
	}

	/**
	 * Acts only on a change: true starts the agent, and false stops it and shuts down every stream
	 * client. Repeated calls with the same value do nothing.
	 */
	public void setConnectPolicy(boolean connect) {
		if (connectPolicy != connect) {
			connectPolicy = connect;
			if (connect) {
				devAgent.start();
			} else {
				devAgent.stop();
				for (final AlbenexStreamClient c : streamClients) {
					c.shutdown();
				}
			}
		}
	}

	/**
	 * Releases listeners and clients roughly in reverse order of construction. A failing WebSocket
	 * stop is only logged, so the agent and HTTP client are still stopped.
	 */
	public void shutdown() {
		if (logic != null) {
			logic.removeServerListener(serverListener);
		}
		if (gpsSource != null) {
			gpsSource.removeParsedListener(gpsListener);
		}
		for (final AlbenexStreamClient c : streamClients) {
			c.shutdown();
		}
		try {
			webClient.stop();
		} catch (Exception e) {
			LOG.error(e, "Failed to stop web socket client");
		}
		gpioManager.removeListener(gpioListener);
		this.devAgent.stop();
		this.httpClient.close();
	}

	/**
	 * The GPIO manager calls this with values in expression order. It takes streaming and
	 * recording from indices 0 and 1 and rebuilds the status-input list before publishing.
	 */
	private synchronized void streamingStateChanged(GpioValue[] gpioStates) {
		this.gpioStates = gpioStates;
		status.streaming = gpioStates[0].toBool();
		status.recording = gpioStates[1].toBool();
		status.gpioStatus = buildGpioStatus();
		this.devAgentDevice.setCustomStatus(status);
	}

	private synchronized void handleNmeaLine(NMEAParsedLine nmea) {
		// Null or invalid sentences are ignored, so the last good fix stays in the status.
		if (nmea == null || nmea.isInvalid()) {
			return;
		}
		status.geoFix = nmea.fix;
		this.devAgentDevice.setCustomStatus(status);
	}

	public DevAgentConnectionStatus getConnectionStatus() {
		return this.devAgentListener.status;
	}

	/**
	 * Rebuilds only the GPIO list, where the recorder's incident entry lives. The streaming and
	 * recording flags keep their last GPIO-driven values.
	 */
	public synchronized void recorderStateUpdated() {
		status.gpioStatus = buildGpioStatus();
		this.devAgentDevice.setCustomStatus(status);
	}

	/**
	 * Runs under the instance lock. It skips inputs whose value is UNKNOWN and appends an
	 * "incident" entry with the recorder's pending name when there is one. Before the first GPIO
	 * update, only that entry can appear.
	 */
	private List<ExternalAgentGpioStatus> buildGpioStatus() {
		final ArrayList<ExternalAgentGpioStatus> al = new ArrayList<>();
		if (this.gpioStates != null) {
			for (int i = 0; i < this.agentStatusInputNames.length; i++) {
				if (this.gpioStates[i + 2] != GpioValue.UNKNOWN) {
					al.add(new ExternalAgentGpioStatus(this.agentStatusInputNames[i],
							this.gpioStates[i + 2].isActive()));
				}
			}
		}
		final String incidentCreateRequest = this.recorder.getIncidentCreateName();
		if (incidentCreateRequest != null) {
			al.add(new ExternalAgentGpioStatus("incident", incidentCreateRequest));
		}
		return al;
	}

	/**
	 * Answers each device request at once. Deletes are acknowledged without deleting anything, no
	 * custom config is reported, new config is accepted without being applied, and upgrade and
	 * factory reset are refused.
	 */
	private class DevAgentDeviceListenerImpl implements DevAgentDeviceListener {
		@Override
		public void deleteFile(final DevAgentDevice device, final DevAgentFile file, final Runnable callback) {
			callback.run();
		}

		public void wsStreamConnect(final DevAgentDevice device, final JsonObject cmdJson,
				DevAgentAdditionalCommandHandler.AdditionalCommandCompleteCallback callback) {
			final ExternalAgentCommandAdto cmd = MetadataGsonBuilder.createSimpleGson().fromJson(cmdJson,
					ExternalAgentCommandAdto.class);
			URI uri;
			try {
				// A relative cmd.uri is resolved against the base WebSocket URI, and a malformed
				// one makes the command fail.
				uri = baseWsUri.resolve(cmd.uri);
			} catch (final Throwable e) {
				LOG.info("Invalid streaming URI: %s", e.getMessage());
				callback.commandComplete(false);
				return;
			}
			// The request always goes to the first stream client. With no clients at all, the
			// command fails.
			int channelIndex = 0;
			AlbenexStreamClient client = channelIndex >= 0 && channelIndex < streamClients.size()
					? streamClients.get(channelIndex)
					: null;
			if (client != null) {
				LOG.info("Received stream request %s->%s %s %s", cmd.uri, uri, cmd.retry_delay_s,
						cmd.retry_timeout_s);
				// Only the retry timeout is passed on; retry_delay_s is only logged.
				client.connect(uri, cmd.retry_timeout_s);
				callback.commandComplete(true);
			} else {
				LOG.info("Received stream request for invalid channel");
				callback.commandComplete(false);
			}
		}

		public void readCustomConfig(final DevAgentDevice device, final ReadCustomConfigCallback callback) {
			callback.gotConfig(null);
		}

		public void setFullConfig(final DevAgentDevice device, final DevAgentDeviceConfig newConfig,
				final DeviceFullConfigCallback callback) {
			callback.configSuccessful();
		}

		public void deviceIdle(final DevAgentDevice device, final Runnable callback) {
			callback.run();
		}

		public void upgradeRequested(final DevAgentDevice device, final String firmwareImageId,
				final UpgradeRequestedCallback callback) {
			callback.upgradeFailed();
		}

		public void factoryResetRequested(final DevAgentDevice device, final FactoryResetRequestedCallback callback) {
			callback.resetRefused();
		}
	}

	/**
	 * Tracks the agent's connection state for getConnectionStatus. It starts DISCONNECTED and
	 * forwards each transition to the server listeners when a listener set was given.
	 */
	private class DevAgentListenerImpl implements DevAgentListener {
		private PssServerListenerSet listener;
		public DevAgentConnectionStatus status;

		public DevAgentListenerImpl(PssServerListenerSet listener) {
			super();
			this.listener = listener;
			this.status = DevAgentConnectionStatus.DISCONNECTED;
		}

		public void agentConnecting() {
			LOG.info("devAgent connecting");
			this.status = DevAgentConnectionStatus.CONNECTING;
			if (this.listener != null) {
				this.listener.fireTvmConnectionStatusUpdated(this.status);
			}
		}

		public void agentConnected() {
			LOG.info("devAgent connected");
			this.status = DevAgentConnectionStatus.CONNECTED;
			if (this.listener != null) {
				this.listener.fireTvmConnectionStatusUpdated(this.status);
			}
		}

		public void agentDisconnected() {
			LOG.info("devAgent disconnected");
			this.status = DevAgentConnectionStatus.DISCONNECTED;
			if (this.listener != null) {
				this.listener.fireTvmConnectionStatusUpdated(this.status);
			}
		}
	}
}
