package com.albenex.pss.manager.logic.device.discovery;

import com.albenex.pss.manager.comms.CommsServer;
import com.albenex.pss.manager.comms.DiscoveryDriverAdto;
import com.albenex.pss.manager.json.DevagentOpenResponseAdto;
import com.albenex.pss.manager.json.DirectedDiscoveryResponse;
import com.albenex.pss.manager.json.DiscoveredDevice;
import com.albenex.pss.manager.json.DiscoveredDockController;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.LegacyUpgradeStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.util.Log;
import com.google.gson.JsonParseException;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Device discovery: keeps what the USB drivers report (their instances and the devices attached
 * to them), the dock controllers that announce themselves, and the devices that send directed
 * discovery messages, and answers devices that ask the agent connection server for a session.
 */
public class Discovery {
	private static final Log LOG = Log.makeLog();

	/** How often devices are asked to repeat discovery, in milliseconds. */
	private static final long POLLING_PERIOD_MILLIS = 10_000;

	/** A device's discovery response (a directed discovery message carries one as JSON). */
	public static class DiscoveryResponse {
		public String did;
		public DiscoverySequenceNo sequenceNo;
		public Long reqN;
		public Boolean rec;
		public boolean usbAttached;
		public Integer sshPort;
		public Integer httpPort;
		public Integer videoPort;
		public Integer ntpInPort;
		public String shareableKeyDescription;
		public String shareableKeyFingerprint;
		public String shareableKeyCapabilities;
		public String resetKeyFingerprint;
		public String resetKeyCapabilities;
		public String basestationKeyFingerprint;
		public String basestationHost;
		public String hardwareRevision;
		public String hwIds;
		public String svnUrlTail;
		public String imgUuid;
		public String mcrVer;
		public String mcrCaps;
		public String shortId;
		public String tacwk;
		public String tacHost;
		public boolean requestDisconnect;
		public LegacyUpgradeStatus upgradeStatus;
	}

	private final CommsServer agentConnectionServer;
	private final Pattern acsExtraNetworks;
	private final Logic logic;
	private final PssServerListenerSet listeners;
	private final AtomicLong latestSequenceNumberSent = new AtomicLong();
	private volatile boolean running;

	// guarded by this
	private final Map<String, DiscoveryDriverAdto> drivers = new HashMap<>();
	private final Map<String, Set<String>> driverDevices = new HashMap<>();
	private final Map<String, DiscoveredDockController> dockControllers = new HashMap<>();
	private final Map<String, DiscoveryResponse> directedDevices = new HashMap<>();
	private final Map<String, InetAddress> directedDeviceAddresses = new HashMap<>();

	/**
	 * @param agentConnectionServer the comms server devices open agent sessions through, or null
	 *                              when the agent connection server is off
	 * @param acsExtraNetworksRegex addresses, besides those of USB attached devices, that may use
	 *                              the agent connection server; null or empty for none
	 */
	public Discovery(CommsServer agentConnectionServer, String acsExtraNetworksRegex, Logic logic, PssServerListenerSet listeners) {
		this.agentConnectionServer = agentConnectionServer;
		this.acsExtraNetworks = acsExtraNetworksRegex == null || acsExtraNetworksRegex.isEmpty() ? null : Pattern.compile(acsExtraNetworksRegex);
		this.logic = logic;
		this.listeners = listeners;
	}

	public static long getPollingPeriodMillis() {
		return POLLING_PERIOD_MILLIS;
	}

	public synchronized void start() {
		if (running)
			return;
		running = true;
		LOG.info("Discovery started%s", agentConnectionServer == null ? "" : " with agent connection server");
	}

	/** Stops discovery and forgets what was discovered; quitting says the server is stopping. */
	public synchronized void shutDown(boolean quitting) {
		running = false;
		drivers.clear();
		driverDevices.clear();
		dockControllers.clear();
		directedDevices.clear();
		directedDeviceAddresses.clear();
		LOG.info("Discovery stopped%s", quitting ? " (quitting)" : "");
	}

	public boolean isRunning() {
		return running;
	}

	/** The number of the latest discovery request sent; responses carry it back as reqN. */
	public long getLatestSequenceNumberSent() {
		return latestSequenceNumberSent.get();
	}

	/** Records a USB driver instance that registered with the comms server. */
	public synchronized void updateDriverInstanceData(DiscoveryDriverAdto driver) {
		LOG.info("Driver instance %s registered", driver.driver);
		drivers.put(driver.driver, driver);
	}

	/** Records the devices a USB driver reports as attached; devices no longer listed are lost. */
	public synchronized void updateDriverDeviceList(String driver, DiscoveredDevice[] devices, long date, InetAddress source, String reason) {
		if (!running)
			return;
		Set<String> dids = new HashSet<>();
		for (DiscoveredDevice d : devices) {
			if (d != null && d.getDid() != null)
				dids.add(d.getDid());
		}
		Set<String> previous = driverDevices.put(driver, dids);
		if (previous != null) {
			previous.removeAll(dids);
			for (String lost : previous)
				LOG.info("Device %s no longer attached to driver %s (%s)", lost, driver, reason);
		}
		LOG.trace("Driver %s at %s reports %s (%s)", driver, source, Arrays.toString(devices), reason);
	}

	/** Records a dock controller that announced itself. */
	public synchronized void updateAssociatedDockController(DiscoveredDockController dockController, long date, String reason) {
		if (dockController.getDid() == null)
			return;
		DiscoveredDockController previous = dockControllers.put(dockController.getDid(), dockController);
		if (previous == null)
			LOG.info("Dock controller %s discovered at %s (%s)", dockController.getDid(), dockController.getAddress(), reason);
	}

	/**
	 * Handles a directed discovery message from a device. Returns how long the device should wait
	 * before sending the next one, or null when the message cannot be read.
	 */
	public DirectedDiscoveryResponse handleDirectedDiscovery(String msg, long date, InetAddress source, String reason) {
		if (msg == null)
			return null;
		DiscoveryResponse response;
		try {
			response = MetadataGsonBuilder.createSimpleGson().fromJson(msg, DiscoveryResponse.class);
		} catch (JsonParseException e) {
			LOG.warn("Unreadable discovery message from %s (%s): %s", source, reason, e.getMessage());
			return null;
		}
		if (response == null || response.did == null)
			return null;
		synchronized (this) {
			if (running) {
				if (directedDevices.put(response.did, response) == null)
					LOG.info("Device %s discovered at %s (%s)", response.did, source, reason);
				directedDeviceAddresses.put(response.did, source);
			}
		}
		return new DirectedDiscoveryResponse(POLLING_PERIOD_MILLIS);
	}

	/**
	 * Answers a device agent asking to open a session through the agent connection server. Only
	 * devices attached to a USB driver, or on a network the extra networks pattern allows, are
	 * answered; others get null.
	 */
	public DevagentOpenResponseAdto handleAgentConnectionServerOpenRequest(String did, InetAddress localAddr, InetAddress sourceAddr) {
		if (agentConnectionServer == null || !running)
			return null;
		boolean attached;
		synchronized (this) {
			attached = driverDevices.values().stream().anyMatch(s -> s.contains(did));
		}
		if (!attached && (acsExtraNetworks == null || !acsExtraNetworks.matcher(sourceAddr.getHostAddress()).matches())) {
			LOG.info("Refusing agent connection for %s from %s", did, sourceAddr);
			return null;
		}
		DevagentOpenResponseAdto response = new DevagentOpenResponseAdto();
		response.connectHost = agentConnectionServer.getHost();
		response.connectPort = agentConnectionServer.getPort();
		response.serverHost = localAddr.getHostAddress();
		response.serverPort = agentConnectionServer.getPort();
		return response;
	}
}
