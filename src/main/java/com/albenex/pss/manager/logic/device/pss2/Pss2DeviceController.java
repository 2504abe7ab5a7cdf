/*
 * Tracks one PSS2 device across the discovery paths it is seen on, and decides which device
 * session, if any, to run against it. Each discovery response is checked against sequence numbers
 * and stored per path in discoveryPaths. The best path under CONNECTION_PATH_COMPARATOR then
 * supplies the connection data, location and recording flag. The nested SessionController holds a
 * device status control lock and runs one current session, queuing a single successor while the
 * current one terminates. Status setters write to the shared DeviceStatus only while that lock is
 * held. Upgrade, capability and board events go to the upgrade controller, to listeners or to the
 * associated session.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.clientserver.DeviceUpgradeCompletionListener;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError.DeviceUpgradeException;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.ClockSyncStatus;
import com.albenex.pss.manager.json.InterfaceVersion;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.json.ReassignConfigurationResponse;
import com.albenex.pss.manager.json.ReassignStatus;
import com.albenex.pss.manager.json.UpgradeImageWritten;
import com.albenex.pss.manager.json.UpgradeStatus;
import com.albenex.pss.manager.json.UsbDriverDevice;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLock;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockListener;
import com.albenex.pss.manager.logic.device.DeviceStatusControlLockState;
import com.albenex.pss.manager.logic.device.DeviceUpgradeController;
import com.albenex.pss.manager.logic.device.DeviceUpgradeListener;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.manager.logic.device.discovery.DiscoverySequenceNo;
import com.albenex.pss.manager.logic.device.pss2.AgentDeviceSession.AgentDeviceSessionTunnelledSession;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDiscoveryPath;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatus.Session;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.LegacyUpgradeStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoCodec;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsServer;
import com.albenex.pss.manager.ssh.RemoteCommand;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.TunnelledAgentLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UsbLocationAdto;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.CollectionUtil.Filter;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import javax.swing.event.EventListenerList;

public class Pss2DeviceController implements Comparable<Pss2DeviceController>, DeviceUpgradeCompletionListener {

	/**
	 * Both default to true, and staticInit overwrites them from the init settings.
	 * startDevagentSession reads them to decide whether a tunnelled agent session may be tried at
	 * all; the USB flag only matters for paths where isUsb() is true.
	 */
	private static boolean DEVAGENT_TUNNEL_ENABLE = true;
	private static boolean DEVAGENT_TUNNEL_ENABLE_USB = true;

	/**
	 * These capability letters are looked up with indexOf in the advertised capability strings.
	 * The reset and shareable tunnel letters are the same character, but each is checked against
	 * its own string.
	 */
	private static final char RESET_KEY_CAP_DEVAGENT_TUNNEL = 't';
	private static final char SHAREABLE_KEY_CAP_DEVAGENT_TUNNEL = 't';
	private static final char SHAREABLE_KEY_CAP_UNASSOCIATED_DEVICE_SESSION = 'u';

	private static final Logger CLASS_LOGGER = Log.makeClassLogger();

	private Log log;
	/**
	 * Holds three listener types, keyed by class. Add and remove synchronize on it. The fire
	 * methods iterate over the array that getListeners builds, so a listener added or removed
	 * during a fire does not change that pass.
	 */
	private EventListenerList listenerList = new EventListenerList();

	/**
	 * CONNECTION_PATH_COMPARATOR ranks IPv6 paths above others and is used by bestPath.
	 * PRETTY_CONNECTION_PATH_COMPARATOR ranks IPv4 above others and is used by bestPrettyPath to
	 * pick a display address. Both hand the comparator to CollectionUtil.last.
	 */
	public static final Comparator<Entry<DeviceDiscoveryPath,DiscoveryStatus>> CONNECTION_PATH_COMPARATOR =
			new ConnectionPathComparator(true);
	public static final Comparator<Entry<DeviceDiscoveryPath,DiscoveryStatus>> PRETTY_CONNECTION_PATH_COMPARATOR =
			new ConnectionPathComparator(false);

	private static class ConnectionPathComparator implements Comparator<Entry<DeviceDiscoveryPath,DiscoveryStatus>> {

		private boolean ipv6;

		public ConnectionPathComparator(boolean ipv6) {
			this.ipv6 = ipv6;
		}

		@Override
		public int compare(Entry<DeviceDiscoveryPath, DiscoveryStatus> e1, Entry<DeviceDiscoveryPath, DiscoveryStatus> e2) {
			DeviceDiscoveryPath p1 = e1.getKey();
			DeviceDiscoveryPath p2 = e2.getKey();
			if (p1.isFromManagementInterface() && !p2.isFromManagementInterface()) {
				return 1;
			} else if (!p1.isFromManagementInterface() && p2.isFromManagementInterface()) {
				return -1;
			} else if (p1.isDetachExplicit() && !p2.isDetachExplicit()) {
				return 1;
			} else if (!p1.isDetachExplicit() && p2.isDetachExplicit()) {
				return -1;
			} else if (ipv6) {
				if ((p1.getAddress() instanceof Inet6Address) && !(p2.getAddress() instanceof Inet6Address)) {
					return 1;
				} else if (!(p1.getAddress() instanceof Inet6Address) && (p2.getAddress() instanceof Inet6Address)) {
					return -1;
				}
			} else {
				if ((p1.getAddress() instanceof Inet4Address) && !(p2.getAddress() instanceof Inet4Address)) {
					return 1;
				} else if (!(p1.getAddress() instanceof Inet4Address) && (p2.getAddress() instanceof Inet4Address)) {
					return -1;
				}
			}
			DiscoveryStatus s1 = e1.getValue();
			DiscoveryStatus s2 = e2.getValue();
			if (s1.creationTime < s2.creationTime) {
				return 1;
			} else if (s1.creationTime > s2.creationTime) {
				return -1;
			} else {
				return 0;
			}
		}

	}

	/**
	 * Each filter returns null to mark an entry as rejected and returns the entry itself to keep
	 * it. This one keeps only paths that carry full discovery data, which is the only kind
	 * bestConnection may take connection data from.
	 */
	public static final Filter<Entry<DeviceDiscoveryPath,DiscoveryStatus>> FULL_DISCOVERY_DATA_FILTER =
			new Filter<Entry<DeviceDiscoveryPath, DiscoveryStatus>>() {
		@Override
		public Entry<DeviceDiscoveryPath, DiscoveryStatus> filter(Entry<DeviceDiscoveryPath, DiscoveryStatus> e) {
			if (!e.getKey().providesFullDiscoveryData()) {
				return null;
			}
			return e;
		}
	};

	/**
	 * Keeps only paths whose last accepted response reported a recording state, so a path with
	 * recording still null cannot decide the isRecording flag.
	 */
	public static final Filter<Entry<DeviceDiscoveryPath,DiscoveryStatus>> HAS_RECORDING_STATUS_FILTER =
			new Filter<Entry<DeviceDiscoveryPath, DiscoveryStatus>>() {
		@Override
		public Entry<DeviceDiscoveryPath, DiscoveryStatus> filter(Entry<DeviceDiscoveryPath, DiscoveryStatus> e) {
			if (e.getValue().recording == null) {
				return null;
			}
			return e;
		}
	};

	public static final Filter<Entry<DeviceDiscoveryPath,DiscoveryStatus>> RTSP_LIVE_STREAM_FILTER =
			new Filter<Entry<DeviceDiscoveryPath, DiscoveryStatus>>() {
		@Override
		public Entry<DeviceDiscoveryPath, DiscoveryStatus> filter(Entry<DeviceDiscoveryPath, DiscoveryStatus> e) {
			if (e.getValue().rtspLiveStream == null) {
				return null;
			}
			return e;
		}
	};

	/**
	 * Drops loopback addresses, so the address shown by getCurrentHostAddress is never the local
	 * host when another path exists.
	 */
	public static final Filter<Entry<DeviceDiscoveryPath,DiscoveryStatus>> NO_LOOPBACK_FILTER =
			new Filter<Entry<DeviceDiscoveryPath, DiscoveryStatus>>() {
		@Override
		public Entry<DeviceDiscoveryPath, DiscoveryStatus> filter(Entry<DeviceDiscoveryPath, DiscoveryStatus> e) {
			if (e.getKey().getAddress().isLoopbackAddress()) {
				return null;
			}
			return e;
		}
	};

	private final DeviceController controller;

	/**
	 * Per-path state. creationTime is fixed when the path is first recorded, because
	 * deviceDiscovered_isItNew reuses an existing instance, so it acts as the first-sighting
	 * tiebreaker in the comparators. autoAssociateAttempts counts automatic associations started
	 * over this path.
	 */
	private static class DiscoveryStatus {
		public final long creationTime = System.currentTimeMillis();
		public DeviceConnectionData connectionData;
		public RtspLiveStream rtspLiveStream;
		public Boolean recording;
		public int autoAssociateAttempts;
	}

	/**
	 * Calling any method of this path throws IllegalStateException, so code that receives one must
	 * not query it.
	 */
	public static class FakeDiscoveryPath implements DeviceDiscoveryPath {

		@Override
		public InetAddress getAddress() {
			throw new IllegalStateException();
		}

		@Override
		public boolean isFromManagementInterface() {
			throw new IllegalStateException();
		}

		@Override
		public boolean providesFullDiscoveryData() {
			throw new IllegalStateException();
		}

		@Override
		public boolean isDetachExplicit() {
			throw new IllegalStateException();
		}

		@Override
		public boolean isUsb() {
			throw new IllegalStateException();
		}

		@Override
		public UsbDriverDevice getPssUsb() {
			throw new IllegalStateException();
		}

		@Override
		public DockControllerController getDockController() {
			throw new IllegalStateException();
		}

		@Override
		public boolean isManagementAccessExclusive() {
			throw new IllegalStateException();
		}
	};

	public static class RtspLiveStream {
		private String url;
		private VideoCodec videoCodec;
		public RtspLiveStream(String url, VideoCodec videoCodecName) {
			this.url = url;
			videoCodec = videoCodecName;
		}
		/**
		 * Returns true only when the URL or the codec changed, comparing null-aware with
		 * ObjectUtil.areEqual. liveRtspStreamAvailable uses the result to fire a device update
		 * only on a real change.
		 */
		private boolean update(String url, VideoCodec videoCodecName) {
			if (ObjectUtil.areEqual(this.url, url) && ObjectUtil.areEqual(videoCodec, videoCodecName)) {
				return false;
			}
			this.url = url;
			videoCodec = videoCodecName;
			return true;
		}
		public String getUrl() {
			return url;
		}
		public VideoCodec getVideoCodec() {
			return videoCodec;
		}
		@Override
		public String toString() {
			return "url=" + url + ", vcodec=" + videoCodec;
		}
	}

	// discoveryPaths and associated fields are protected by "this"
	private Map<DeviceDiscoveryPath,DiscoveryStatus> discoveryPaths = new HashMap<DeviceDiscoveryPath, DiscoveryStatus>();
	/**
	 * Two independent ordering checks used by deviceDiscoveredOnPath_isDataOkay. The first holds
	 * the highest request number accepted; the second holds the device's own discovery sequence,
	 * which takes precedence when a response carries it.
	 */
	private Long discoveryRequestSequenceNumber;
	private DiscoverySequenceNo discoverySequenceNo;
	private final SessionController sessionController = new SessionController();
	private AssociatedDeviceSession associatedDeviceSession;
	/**
	 * Connection data of the best full-data path. It is recomputed on each accepted discovery
	 * response and set to null by deviceLost when its own path is lost.
	 */
	private DeviceConnectionData connectionData;
	private String tunnelledAgentConnectedWithKey;
	private String tunnelledAgentConnectedHost;
	private String resetKeyFingerprint;
	private String resetKeyCapabilities;
	private String shareableKeyCapabilities;
	private String basestationKeyFingerprint;
	private String basestationHost;
	/**
	 * Overwritten from every accepted discovery response and set by shareableKeyDeleted. While
	 * true, maybeStartSessionLocked starts nothing and maybeTerminateSession ends the current
	 * session.
	 */
	private boolean disconnectRequested;
	/**
	 * Absolute time in milliseconds, set 15 seconds ahead by autoAssociate(). While non-null,
	 * maybeStartSessionLocked retries association on each discovery until the deadline passes or
	 * the key stops matching; requestAssociation clears it.
	 */
	private Long autoAssociateDeadline;
	private boolean legacyReturnedManually;
	private InterfaceVersion jsonInterfaceVersion;
	private UpgradeStatus upgradeStatus;
	private DeviceUpgradeController upgradeController;
	private Pss2DeviceCapabilityConfiguration[] capsConfiguration;
	private DockControllerController lastKnownDc;
	/**
	 * Cache of the location last pushed to the controller. updateLocation compares against it so
	 * that the audit location lookup and database commit happen only when dock controller, USB or
	 * docked state actually changes.
	 */
	private boolean lastKnownUsb;
	private boolean lastKnownDocked;
	private boolean haveSetLocation;
	/**
	 * Written under the instance lock by updateDeviceRecordingFlag but read without it by
	 * isRecording().
	 */
	private boolean isRecording;
	private String advertisedShortId;

	/**
	 * The log is tagged with the device's log id, and the upgrade controller receives this
	 * instance so it can report upgrade completion back here. The status update at the end passes
	 * false so the UI is not notified.
	 */
	public Pss2DeviceController(DeviceController controller, Device device, Logic logic) {
		this.controller = controller;
		log = Log.makeLog(CLASS_LOGGER, device.getLogId());
		upgradeController = new DeviceUpgradeController(device, logic, this);

		updateDisconnectedStatus(false);
	}

	/**
	 * Must run before discovery starts for the init settings to take effect; until then both
	 * tunnel flags keep their default of true.
	 */
	public static void staticInit(Logic logic) {
		DEVAGENT_TUNNEL_ENABLE = logic.getInitSettings().useDevAgentTunnel();
		DEVAGENT_TUNNEL_ENABLE_USB = logic.getInitSettings().useDevAgentTunnelOnUsb();
	}

	@Override
	public int hashCode() {
		return getDid().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Pss2DeviceController && getDid().equals(((Pss2DeviceController) o).getDid()));
	}

	@Override
	public int compareTo(Pss2DeviceController other) {
		return controller.compareTo(other.controller);
	}

	private <T extends EventListener> void addListener(Class<T> class_, T listener) {
		synchronized (listenerList) {
			log.trace("Adding %s: %s", class_.getSimpleName(), listener);
			listenerList.add(class_, listener);
		}
	}

	/**
	 * The scan decides only whether to log a warning for an unknown listener; the actual removal
	 * is done by EventListenerList.remove.
	 */
	public <T extends EventListener> void removeListener(Class<T> class_, T listener) {
		synchronized (listenerList) {
			boolean found = false;
			T dl;
			EventListener[] listeners = listenerList.getListeners(class_);
			for (int i = 0, length = listeners.length; i < length; i++) {
				if ((dl = (T) listeners[i]).equals(listener)) {
					log.trace("Removing %s", class_.getSimpleName());
					found = true;
					break;
				}
			}
			if (!found) {
				log.warn("No matching %s found for: %s", class_.getSimpleName(), listener);
			} else {
				listenerList.remove(class_, listener);
			}
		}
	}

	public DeviceController getController() {
		return controller;
	}

	public Device getDevice() {
		return controller.getDevice();
	}

	public String getDid() {
		return controller.getDid();
	}

	public String getSerialNumber() {
		return controller.getSerialNumber();
	}

	/**
	 * Derives the location from bestLocation. The device counts as docked only when that path is
	 * from the management interface and connection data is known. A dock controller path maps to a
	 * dock controller audit location, a USB path to a USB location, anything else to unknown. For
	 * example, moving from USB to dock controller D changes lastKnownDc from null to D. A dock
	 * controller location is then found or created in the database, committed, and passed on with
	 * D.
	 */
	private synchronized void updateLocation() {
		DeviceDiscoveryPath location = bestLocation();
		boolean docked = location != null && location.isFromManagementInterface() && connectionData != null;
		// When no path remains, the location is cleared once and the haveSetLocation flag stops
		// repeated clearing.
		if (location == null) {
			if (haveSetLocation) {
				haveSetLocation = false;
				controller.setCurrentDeviceLocation(null, null, false);
			}
		} else if (!haveSetLocation
				|| lastKnownDc != location.getDockController()
				|| lastKnownUsb != location.isUsb()
				|| lastKnownDocked != docked) {
			haveSetLocation = true;
			lastKnownDc = location.getDockController();
			lastKnownUsb = location.isUsb();
			lastKnownDocked = docked;
			AuditLocation newLocation;
			if (lastKnownDc != null) {
				newLocation = AuditLocation.dockController(Basestation.LOCAL, lastKnownDc.getDockController());
			} else {
				newLocation = lastKnownUsb ? AuditLocation.usb(Basestation.LOCAL) : AuditLocation.unknown(Basestation.LOCAL);
			}
			// The commit comes before the context is closed by try-with-resources, so a newly
			// created location row exists before the controller refers to it.
			try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
				newLocation = ctxt.db.auditLocation.findOrCreate(newLocation);
				ctxt.commit();
			}
			controller.setCurrentDeviceLocation(newLocation, lastKnownDc, docked);
		}
	}

	public String getDisplayId() {
		return controller.getDisplayId();
	}

	public String getLogId() {
		return controller.getLogId();
	}

	public String getNotes() {
		return controller.getNotes();
	}

	public PssUserOrGroup getAssignedOperator() {
		return controller.getAssignedOperator();
	}

	/**
	 * Dropped without effect when no associated session exists.
	 */
	public synchronized void requestSetShortId(String newShortId) {
		if (associatedDeviceSession != null) associatedDeviceSession.deviceIdChanged(this, newShortId);
	}

	/**
	 * When the request is forwarded, the associated session takes ownership of the assignment. In
	 * every other case, including a session that is reassigning, it is released here so it is not
	 * held.
	 */
	public synchronized void assignDeviceRequested(PendingOperatorAssignment assignment) {
		if (associatedDeviceSession != null && !associatedDeviceSession.isReassigning()) {
			associatedDeviceSession.assignmentRequested(this, assignment);
			// do not release assignment
			assignment = null;
		}
		if (assignment != null) assignment.release();
	}

	/**
	 * Removing and re-adding keeps the existing DiscoveryStatus, and with it creationTime, while
	 * storing the newest path object as the key; a HashMap put on an existing key would keep the
	 * old key object. Returns true only when the map was empty beforehand and the device is not in
	 * the database.
	 */
	private boolean deviceDiscovered_isItNew(DeviceDiscoveryPath path) {
		boolean newlyDiscovered = discoveryPaths.isEmpty();
		DiscoveryStatus status = discoveryPaths.remove(path);
		if (status == null) status = new DiscoveryStatus();
		discoveryPaths.put(path, status);
		return isUnconfigured() && newlyDiscovered;
	}

	/**
	 * A device that is new to the UI gets a single fireDeviceUpdated instead of a UI-updating
	 * status change, so it is announced once.
	 */
	private void updateDiscoveredDeviceStatus(boolean newDevice, DeviceDiscoveryPath path) {
		updateDisconnectedStatus(!newDevice);
		if (newDevice) {
			log.info("New device discovered on %s", path.getAddress().getHostAddress());
			fireDeviceUpdated();
		}
	}

	/** Session should be invalidated. Do not allow reconnection. */
	public synchronized void shareableKeyDeleted() {
		disconnectRequested = true;
		sessionController.terminateSessionIfAny("Device key deleted");
	}

	/**
	 * The path is recorded before the data check, so even a rejected response keeps the path
	 * alive. A rejected response changes nothing else. The status lock is requested before any
	 * status update because those updates are skipped without it. Termination is checked before a
	 * new start because maybeStartSession does nothing while a session exists.
	 */
	public synchronized void deviceDiscovered(DeviceDiscoveryPath path, Discovery.DiscoveryResponse response) {
		boolean newDevice = deviceDiscovered_isItNew(path);
		if (!deviceDiscoveredOnPath_isDataOkay(path, response.sequenceNo, response.reqN, new DeviceConnectionData(path, response), response.rec)) return;

		connectionData = bestConnection();
		controller.setAdvertisedShareableKey(response.shareableKeyDescription, response.shareableKeyFingerprint);
		controller.setHardwareInfo(response.hardwareRevision, null, response.hwIds, null, null, null, null);
		controller.setFirmwareInfo(response.svnUrlTail, response.imgUuid, AdditionalFirmwareAdto.create(response.mcrVer, response.mcrCaps));
		advertisedShortId = response.shortId;
		tunnelledAgentConnectedWithKey = response.tacwk;
		tunnelledAgentConnectedHost = response.tacHost;
		resetKeyFingerprint = response.resetKeyFingerprint;
		resetKeyCapabilities = response.resetKeyCapabilities;
		shareableKeyCapabilities = response.shareableKeyCapabilities;
		basestationKeyFingerprint = response.basestationKeyFingerprint;
		basestationHost = response.basestationHost;
		disconnectRequested = response.requestDisconnect;
		if (path.isFromManagementInterface()) sessionController.requestDeviceStatusLock();
		getStatus().setLegacyUpgradeStatus(response.upgradeStatus);
		updateDiscoveredDeviceStatus(newDevice, path);
		updateDeviceRecordingFlag();
		sessionController.maybeTerminateSession();
		sessionController.maybeStartSession(path);
		getStatus().checkForLegacyUpgradeComplete();
	}

	/**
	 * Records a path that carried no response data: no connection data, key state or session
	 * decision changes.
	 */
	public synchronized void deviceDiscovered(DeviceDiscoveryPath path) {
		updateDiscoveredDeviceStatus(deviceDiscovered_isItNew(path), path);
	}

	/**
	 * Data from a non-management path without any sequence number is rejected before anything is
	 * stored. Otherwise the path's connection data and recording state are stored before the
	 * sequence checks, so those checks only gate the controller-wide updates in deviceDiscovered.
	 * A management path without sequence numbers is accepted as is.
	 */
	private boolean deviceDiscoveredOnPath_isDataOkay(DeviceDiscoveryPath path, DiscoverySequenceNo seq, Long requestSequenceNumber, DeviceConnectionData connectionData, Boolean rec) {
		if (seq == null && requestSequenceNumber == null && !path.isFromManagementInterface()) return false;
		DiscoveryStatus pathStatus = discoveryPaths.get(path);
		pathStatus.connectionData = connectionData;
		pathStatus.recording = rec;
		if (seq == null && requestSequenceNumber == null) return true;
		// When the device supplies its own sequence, it is compared against the last accepted one
		// with a 30000 ms allowance, and the request number is not checked.
		if (seq != null) {
			if (!seq.isUpToDate(discoverySequenceNo, 30*1000)) return false;
			discoverySequenceNo = seq;
		} else {
			// With latestReceived 5 and latestSent 8, request 4 is ignored as old, 5 as a
			// duplicate and 9 as future, while 6 to 8 are accepted and stored. The first request
			// number ever seen is accepted unchecked.
			if (discoveryRequestSequenceNumber != null) {
				long reqN = requestSequenceNumber;
				long latestReceived = discoveryRequestSequenceNumber;
				long latestSent = getLogic().getLatestDiscoverySequenceNumberSent();
				if (reqN < latestReceived) {
					log.trace("Ignoring old discovery message: seq %s<%s path %s", reqN, latestReceived, path);
					return false;
				} else if (reqN == latestReceived) {
					log.error("Ignoring duplicate discovery message: seq %s path %s", reqN, path);
					return false;
				} else if (reqN > latestSent) {
					log.error("Ignoring future discovery message: seq %s>%s path %s", reqN, latestSent, path);
					return false;
				}
			}
			discoveryRequestSequenceNumber = requestSequenceNumber;
		}
		return true;
	}

	/**
	 * The live stream is cleared first, because liveRtspStreamAvailable only works while the path
	 * is still in the map. Connection data is dropped only if it came from this path, and it is
	 * not recomputed from the remaining paths until the next accepted response.
	 */
	public synchronized void deviceLost(DeviceDiscoveryPath path) {
		liveRtspStreamAvailable(path, null, null);
		if (connectionData != null) {
			if (connectionData.getPath().equals(path)) connectionData = null;
		}
		discoveryPaths.remove(path);
		updateDeviceRecordingFlag();
		sessionController.devicePathLost();
		updateDisconnectedStatus(true);
	}

	/**
	 * Picks the best path that reported a recording state and fires an update only when the
	 * derived flag flips; no path with a state means not recording.
	 */
	private void updateDeviceRecordingFlag() {
		Entry<DeviceDiscoveryPath, DiscoveryStatus> best = bestPath(CollectionUtil.filterMap(discoveryPaths, HAS_RECORDING_STATUS_FILTER));
		boolean recording = best != null && best.getValue().recording != null && best.getValue().recording;
		if (recording != isRecording) {
			isRecording = recording;
			fireDeviceUpdated();
		}
	}

	private DeviceConnectionData bestConnection() {
		Entry<DeviceDiscoveryPath, DiscoveryStatus> best = bestPath(CollectionUtil.filterMap(discoveryPaths, FULL_DISCOVERY_DATA_FILTER));
		if (best == null) return null;
		return best.getValue().connectionData;
	}

	private DeviceDiscoveryPath bestLocation() {
		Entry<DeviceDiscoveryPath, DiscoveryStatus> best = bestPath(discoveryPaths);
		if (best == null) return null;
		return best.getKey();
	}

	/**
	 * Returns null when the map is empty, which callers treat as no path, no connection or no
	 * stream.
	 */
	private Entry<DeviceDiscoveryPath, DiscoveryStatus> bestPath(Map<DeviceDiscoveryPath, DiscoveryStatus> paths) {
		return CollectionUtil.last(paths.entrySet(), CONNECTION_PATH_COMPARATOR);
	}

	private Entry<DeviceDiscoveryPath, DiscoveryStatus> bestPrettyPath() {
		return CollectionUtil.last(CollectionUtil.filterMap(discoveryPaths, NO_LOOPBACK_FILTER).entrySet(), PRETTY_CONNECTION_PATH_COMPARATOR);
	}

	/**
	 * Runs with both monitors held, called through SessionController.maybeStartSession from
	 * deviceDiscovered. Nothing starts while a session exists, without full data or connection
	 * data, after a disconnect request, after a recent reboot, or off the management interface.
	 * Tunnel-capable devices get an agent session. Otherwise a matching basestation key gives an
	 * associated session. Failing that, the device is associated automatically or given the
	 * default shareable key.
	 */
	private void maybeStartSessionLocked(DeviceDiscoveryPath path) {
		if (sessionController.haveSession()) return;
		if (path == null || !path.providesFullDiscoveryData() || connectionData == null) return;
		if (disconnectRequested) return;
		if (upgradeController.rebootedRecently()) return;
		if (path.isFromManagementInterface()) {
			// Management-path sessions need the status lock, which may still be pending from
			// requestDeviceStatusLock; the next discovery retries.
			if (!sessionController.haveDeviceStatusLock()) return;
			DevagentSessionTest devagent = startDevagentSession(path);
			if (devagent.pathSupportsDevagentSession) {
				Key key;
				// Without a usable key, the status shows either the other basestation's host or a
				// tunnel failure. A later discovery can change this because nothing is started.
				if ((key = devagent.connectWithKey) == null) {
					if (devagent.otherBasestationConnected) {
						setManagedByAnotherBasestationStatus(devagent.basestationHostname);
					} else {
						setStatus(Session.CannotConnectTunnel);
					}
					updateLocation();
				} else {
					autoConfigure();
					VdsServer server = getLogic().getVdsServer();
					int port;
					// The port is read only after startup completes because of short-circuiting. A
					// port of 0 or less also waits, and the status becomes AwaitingTunnelPort
					// until a later discovery finds a port.
					if (!server.isStartupComplete() || (port = server.getTunnelEndpointListenPort()) <= 0) {
						setStatus(Session.AwaitingTunnelPort);
						updateLocation();
					} else {
						// Creates a pre-authenticated session for the system user and hands its
						// cookie header to the agent session, along with the tunnel port and key.
						String preAuthCookie = server.createAuthenticatedSession_getCookieHeader(AuditUser.SYSTEM_USER, ApiKey.LegacyPssKey);
						TunnelledAgentLocationAdto location = new TunnelledAgentLocationAdto();
						// The location names the dock controller when there is one, otherwise
						// marks USB, and otherwise leaves both fields unset.
						DockControllerController dc = path.getDockController();
						if (dc != null) {
							location.dockController = new DockControllerLocationAdto(dc);
						} else if (path.isUsb()) {
							location.usb = new UsbLocationAdto();
						}
						sessionController.startSession(new AgentDeviceSession(connectionData, this, getLogic(), controller.getListenerSet(), controller.getSessionExecutor(), key, port, preAuthCookie, location));
					}
				}
			} else  {
				if (basestationKeyMatches()) {
					autoConfigure();
					updateLocation();
					sessionController.startSession(new AssociatedDeviceSession(connectionData, this, getLogic(), controller.getListenerSet(), controller.getSessionExecutor()));
				} else {
					// If autoAssociate() was called at t=100000, the deadline is 115000. A
					// discovery at 110000 with a matching key starts association, which clears the
					// deadline. A discovery at 116000, or one whose key does not match, just
					// clears it.
					if (autoAssociateDeadline != null && shareableKeyAdvertised()) {
						autoConfigure();
						updateLocation();
						if (System.currentTimeMillis() < autoAssociateDeadline && shareableKeyMatches()) {
							requestAssociation(AuditSession.SYSTEM, true);
						} else {
							autoAssociateDeadline = null;
						}
					} else {
						Key key;
						// A null key from autoAssociate falls through to the attempt to set the
						// default shareable key on a device that has none.
						if ((key = autoAssociate(path)) != null) {
							autoConfigure();
							updateLocation();
							requestAssociation(AuditSession.SYSTEM, true);
						} else if ((key = autoSetShareableKey(path)) != null) {
							autoConfigure();
							updateLocation();
							requestSetShareableKey(key);
						}
					}
				}
			}
		}
	}

	/**
	 * Result of startDevagentSession: whether the path can carry a tunnelled agent session, which
	 * key to connect with, and whether another basestation already holds the tunnel.
	 */
	private static class DevagentSessionTest {
		public boolean pathSupportsDevagentSession;
		public Key connectWithKey;
		public boolean otherBasestationConnected;
		public String basestationHostname;
	}

	/**
	 * Only evaluates the tunnel option and starts nothing. The shareable key is preferred and is
	 * used unless the device reports it is already tunnelled with the shareable key. The reset key
	 * is used only when no tunnel is reported at all. For example, if both capabilities are
	 * advertised and tacwk is shareable, neither key is chosen, and otherBasestationConnected
	 * becomes true.
	 */
	private DevagentSessionTest startDevagentSession(DeviceDiscoveryPath path) {
		DevagentSessionTest test = new DevagentSessionTest();
		if (DEVAGENT_TUNNEL_ENABLE && path != null && path.isFromManagementInterface() && path.providesFullDiscoveryData() && (DEVAGENT_TUNNEL_ENABLE_USB || !path.isUsb())) {
			if (shareableKeyAdvertised() && isShareableKeyCapabilityAdvertised(SHAREABLE_KEY_CAP_DEVAGENT_TUNNEL)) {
				test.pathSupportsDevagentSession = true;
				Key key;
				if ((key = getMatchingShareableKey()) != null && !"shareable".equals(tunnelledAgentConnectedWithKey)) {
					test.connectWithKey = key;
				}
			}
			if (resetKeyAdvertised() && isResetKeyCapabilityAdvertised(RESET_KEY_CAP_DEVAGENT_TUNNEL)) {
				test.pathSupportsDevagentSession = true;
				if (test.connectWithKey == null && resetKeyMatches() && StringUtil.isEmpty(tunnelledAgentConnectedWithKey)) {
					test.connectWithKey = Key.reset(controller.getLogic().getInitSettings());
				}
			}
			if (test.pathSupportsDevagentSession) {
				test.otherBasestationConnected = StringUtil.isNotEmpty(tunnelledAgentConnectedWithKey);
				test.basestationHostname = tunnelledAgentConnectedHost;
			}
		}
		return test;
	}

	private void autoConfigure() {
		controller.getDevice();
	}

	/**
	 * Auto-association is allowed outside production mode when the path is management-exclusive or
	 * fewer than two automatic attempts were made, or in any mode for a VREC device on a site with
	 * VREC auto-association enabled. The key is whatever shareableKeyLogic finds for the
	 * advertised fingerprint.
	 */
	private Key autoAssociate(DeviceDiscoveryPath path) {
		if (path != null && shareableKeyAdvertised() && path.isFromManagementInterface() && path.providesFullDiscoveryData()) {
			if ((path.isManagementAccessExclusive() || allowNonExclusiveAutoAssociation()) && !getLogic().productionMode() || getDeviceType() == DeviceType.VREC && getLogic().getSite().isVrecAutoAssociate()) {
				return getLogic().shareableKeyLogic().getShareableKey(controller.getAdvertisedShareableKeyFingerprint());
			}
		}
		return null;
	}

	/**
	 * Reads connectionData without a null check; maybeStartSessionLocked guarantees it is set
	 * before this runs. Attempt counts 0 and 1 allow another try, and 2 stops it.
	 */
	private boolean allowNonExclusiveAutoAssociation() {
		DiscoveryStatus status = discoveryPaths.get(connectionData.getPath());
		if (status == null) return false;
		return status.autoAssociateAttempts < 2;
	}

	/**
	 * Called from requestAssociation after its connectionData check, so the count is charged to
	 * the path the association runs over.
	 */
	private void startingAutoAssociateSession() {
		DiscoveryStatus status = discoveryPaths.get(connectionData.getPath());
		if (status == null) return;
		status.autoAssociateAttempts++;
	}

	/**
	 * Applies only to a device with no shareable key whose reset key matches ours. The default
	 * shareable key is then written through a SetShareableKeySession, which later discoveries can
	 * auto-associate with.
	 */
	private Key autoSetShareableKey(DeviceDiscoveryPath path) {
		if (path != null && !shareableKeyAdvertised() && resetKeyAdvertised() && resetKeyMatches() && path.isFromManagementInterface() && path.providesFullDiscoveryData()) {
			if (!getLogic().productionMode() || getDeviceType() == DeviceType.VREC && getLogic().getSite().isVrecAutoAssociate()) {
				return getLogic().shareableKeyLogic().getDefaultShareableKey();
			}
		}
		return null;
	}

	/**
	 * Start a factory reset session. When this returns successfully an asynchronous session has been started.
	 */
	public synchronized void requestFactoryReset() {
		// Each failed precondition throws a DeviceSessionStateError with its own message, checked
		// in the order address, reset key advertised, reset key matching.
		if (connectionData == null) throw new DeviceSessionStateError("Factory reset failed: device address unknown");
		if (!resetKeyAdvertised()) throw new DeviceSessionStateError("Factory reset failed: reset key not advertised");
		if (!resetKeyMatches()) throw new DeviceSessionStateError("Factory reset failed: reset key does not match");
		sessionController.startSession(new FactoryResetSession(connectionData, this, getLogic(), controller.getListenerSet(), controller.getSessionExecutor()));
	}

	/**
	 * Start a set shareable key session. When this returns successfully an asynchronous session has been started.
	 */
	public synchronized void requestSetShareableKey(Key key) {
		// Setting a key that already matches is a no-op rather than an error; only a different
		// existing key fails.
		if (shareableKeyAdvertised()) {
			if (shareableKeyMatches()) return;
			throw new DeviceSessionStateError("Set access control key failed: another key is already set");
		}
		if (connectionData == null) throw new DeviceSessionStateError("Set access control key failed: device address unknown");
		if (!resetKeyAdvertised()) throw new DeviceSessionStateError("Set access control key failed: reset key not advertised");
		if (!resetKeyMatches()) throw new DeviceSessionStateError("Set access control key failed: reset key does not match");
		sessionController.startSession(new SetShareableKeySession(connectionData, this, getLogic(), controller.getListenerSet(), controller.getSessionExecutor(), key));
	}

	public synchronized void requestAssociation(AuditSession auditSession, boolean automatic) {
		AuditLocation location = getController().getAuditLocation();
		// The audit entry is written before validation, so rejected attempts are logged too.
		getLogic().log(AuditLog.deviceEvent(EventType.DEVICE_ASSOCIATE, auditSession, getController(), null, "Associate device", location));
		if (!shareableKeyAdvertised()) throw new DeviceSessionStateError("Basestation association failed: access control key not set on device");
		if (!shareableKeyMatches()) throw new DeviceSessionStateError("Basestation association failed: access control key does not match");
		if (connectionData == null) throw new DeviceSessionStateError("Basestation association failed: device address unknown");
		if (automatic) startingAutoAssociateSession();
		// The unassociated-device-session capability letter selects the explicit command form of
		// the associate session.
		boolean useExplicitCommand = isShareableKeyCapabilityAdvertised(SHAREABLE_KEY_CAP_UNASSOCIATED_DEVICE_SESSION);
		sessionController.startSession(new AssociateSession(connectionData, this, getLogic(), controller.getListenerSet(), controller.getSessionExecutor(), useExplicitCommand));
		autoAssociateDeadline = null;
	}

	public synchronized void autoAssociate() {
		// Opens a 15000 ms window in which maybeStartSessionLocked keeps trying to associate.
		autoAssociateDeadline = System.currentTimeMillis() + 15*1000;
	}

	/**
	 * A path counts as seen recently for as long as it stays in discoveryPaths, that is, until
	 * deviceLost removes it.
	 */
	public synchronized boolean discoveryDataSeenRecently() {
		for (DeviceDiscoveryPath path : discoveryPaths.keySet()) {
			if (path.providesFullDiscoveryData() && path.isFromManagementInterface()) return true;
		}
		return false;
	}

	public synchronized boolean seenRecentlyOnManagementPath() {
		for (DeviceDiscoveryPath path : discoveryPaths.keySet()) {
			if (path.isFromManagementInterface()) return true;
		}
		return false;
	}

	public synchronized boolean seenRecentlyOnNonManagementPath() {
		for (DeviceDiscoveryPath path : discoveryPaths.keySet()) {
			if (!path.isFromManagementInterface()) return true;
		}
		return false;
	}

	public synchronized boolean resetKeyAdvertised() {
		return resetKeyFingerprint != null;
	}

	private boolean isResetKeyCapabilityAdvertised(char cap) {
		return resetKeyCapabilities != null && resetKeyCapabilities.indexOf(cap) != -1;
	}

	/**
	 * Compares the fingerprint of the configured reset key with the advertised one; a device
	 * advertising none gives false because equals(null) is false.
	 */
	public synchronized boolean resetKeyMatches() {
		return Key.reset(controller.getLogic().getInitSettings()).getFingerprint().equals(resetKeyFingerprint);
	}

	public synchronized boolean shareableKeyAdvertised() {
		return controller.getAdvertisedShareableKeyFingerprint() != null;
	}

	public synchronized boolean shareableKeyMatches() {
		return getMatchingShareableKey() != null;
	}

	/**
	 * Null when the device advertises no shareable key, and otherwise whatever the key logic holds
	 * for that fingerprint.
	 */
	public synchronized Key getMatchingShareableKey() {
		return controller.getAdvertisedShareableKeyFingerprint() != null
				? getLogic().shareableKeyLogic().getShareableKey(controller.getAdvertisedShareableKeyFingerprint())
				: null;
	}

	private boolean isShareableKeyCapabilityAdvertised(char cap) {
		return shareableKeyCapabilities != null && shareableKeyCapabilities.indexOf(cap) != -1;
	}

	public synchronized boolean basestationKeyAdvertised() {
		return basestationKeyFingerprint != null;
	}

	/**
	 * False when the device advertises no basestation key, since the fingerprint is compared with
	 * null.
	 */
	public synchronized boolean basestationKeyMatches() {
		return getLogic().shareableKeyLogic().getBasestationKey().getFingerprint().equals(basestationKeyFingerprint);
	}

	/**
	 * Its methods synchronize on this inner object. Callers here that need both monitors take the
	 * outer Pss2DeviceController first, as lockReleaseRequested does explicitly. Only one current
	 * session exists. At most one successor waits in nextSession, and a newer request replaces it.
	 */
	private class SessionController {
		private DeviceStatusControlLock lock;
		private DeviceSession currentSession;
		private DeviceSession nextSession;
		/**
		 * Connection data of the most recently started or queued session. maybeTerminateSession
		 * compares it with the controller's current data to detect changed parameters.
		 */
		private DeviceConnectionData latestConnectionData;
		private boolean terminating;
		private CountDownLatch shutdown;
		/**
		 * The lock is requested only once. lockFailed clears it so that a later discovery can
		 * request it again.
		 */
		synchronized void requestDeviceStatusLock() {
			if (lock != null) return; // protected by "this"
			String lockDescription = getDisplayId() + " (pss2)";
			lock = getLogic().deviceLogic().requestDeviceStatusControlLock(controller.getDid(), null, lockDescription, true);
			lock.setListener(new DeviceStatusControlLockListener() {
				// Callbacks run on the caller's thread, which is why each callback below does its
				// own synchronization.
				public void execute(Runnable r) {
					r.run(); // protected by "this", synchronize in callbacks
				};
				public void lockAcquired(DeviceStatusControlLock lock) {
				}
				public void lockFailed(DeviceStatusControlLock lock) {
					synchronized (SessionController.this) {
						if (lock != null) {
							lock.release();
						}
						SessionController.this.lock = null;
					}
				}
				public void lockReleased(DeviceStatusControlLock lock) {
				}
				// Takes the outer monitor before the inner one, matching the order used by
				// deviceDiscovered and deviceLost.
				public void lockReleaseRequested(DeviceStatusControlLock rlock) {
					synchronized (Pss2DeviceController.this) {
						synchronized (SessionController.this) {
							tryReleaseLockIfNotRequired();
						}
					}
				}
			});
		}
		/**
		 * An agent session is asked to verify its connection, since losing one path need not end
		 * the tunnel.
		 */
		public synchronized void devicePathLost() {
			if (currentSession instanceof AgentDeviceSession) {
				AgentDeviceSession ads = (AgentDeviceSession) currentSession;
				ads.checkConnectionAlive();
			}
			tryReleaseLockIfNotRequired();
		}
		/**
		 * The lock is released during shutdown, or when another party asked for it and no
		 * full-data management path remains. A session that updates device status is terminated
		 * first, and the release then happens from sessionTerminated once currentSession is null.
		 */
		private void tryReleaseLockIfNotRequired() {
			if (lock == null) return;
			if (shutdown != null || (!discoveryDataSeenRecently() && lock.getState() == DeviceStatusControlLockState.RELEASE_REQUESTED)) {
				if (currentSession != null && currentSession.updatesDeviceStatus()) {
					maybeTerminateSession();
				} else if (lock != null) {
					lock.release();
					lock = null;
				}
			}
		}
		/**
		 * RELEASE_REQUESTED still counts as held, because the lock is kept until it is actually
		 * released. The field is read once into a local so the state check uses one lock object.
		 */
		boolean haveDeviceStatusLock() {
			DeviceStatusControlLock lock;
			if ((lock = this.lock) != null) {
				switch (lock.getState()) {
				case GRANTED: return true;
				case RELEASE_REQUESTED: return true;
				}
			}
			return false;
		}
		boolean releaseDeviceStatusLockRequested() {
			DeviceStatusControlLock lock;
			if ((lock = this.lock) != null) {
				return lock.getState() == DeviceStatusControlLockState.RELEASE_REQUESTED;
			}
			return false;
		}
		/**
		 * Dropped during shutdown, or when it needs the status lock and that is not held. With
		 * session A running, starting B terminates A and queues B. Starting C before A ends
		 * replaces B with C.
		 */
		public synchronized void startSession(DeviceSession session) {
			if (shutdown != null) {
				log.info("Ignoring start of new session [%s]: shutdown", session);
			} else if (session.updatesDeviceStatus() && !haveDeviceStatusLock()) {
				log.info("Ignoring start of new session [%s]: lost device lock", session);
			} else {
				latestConnectionData = session.getConnectionData();
				if (currentSession == null) {
					log.info("Starting session [%s]", session);
					currentSession = session;
					currentSession.start();
				} else if (terminating) {
					if (nextSession != null) {
						log.info("Replacing new session [%s] with [%s] while waiting for termination of current session [%s]", nextSession, session, currentSession);
					} else {
						log.info("Delaying start of new session [%s] during termination of current session [%s]", session, currentSession);
					}
					nextSession = session;
				} else {
					log.info("Terminating session [%s] in favour of new session [%s]", currentSession, session);
					nextSession = session;
					terminating = true;
					currentSession.terminate();
				}
			}
		}
		public synchronized void maybeStartSession(DeviceDiscoveryPath path) {
			maybeStartSessionLocked(path);
		}
		public synchronized boolean haveSession() {
			if (currentSession == null) return false;
			return true;
		}
		public synchronized void terminateSessionIfAny(String reason) {
			if (currentSession != null && !terminating) {
				log.info("Terminating session [%s]: %s", currentSession, reason);
				terminating = true;
				currentSession.terminate();
			}
		}
		/**
		 * Reasons are checked in priority order: a release request for a status-updating session
		 * with no full-data path, then a disconnect request, then changed connection data. If none
		 * applies, the session is left running.
		 */
		public synchronized void maybeTerminateSession() {
			if (currentSession != null && !terminating) {
				String reason;
				if (releaseDeviceStatusLockRequested() && currentSession.updatesDeviceStatus() && !discoveryDataSeenRecently()) {
					reason = "release device lock requested";
				} else if (disconnectRequested) {
					reason = "requested by device";
				} else if (!latestConnectionData.equals(connectionData)) {
					reason = connectionData == null
							? "connection parameters no longer available"
							: "connection parameters changed to " + connectionData.getAddress().getHostAddress() + "/" + connectionData.getSshPort();
				} else {
					return;
				}
				terminateSessionIfAny(reason);
			}
		}
		/**
		 * currentSession is cleared before the lock check so tryReleaseLockIfNotRequired can
		 * release the lock directly. A queued session starts only if the lock is still held or it
		 * does not need it; otherwise it stays queued. During shutdown the latch is counted down
		 * instead.
		 */
		public synchronized void sessionTerminated(DeviceSession session) {
			assert session == currentSession;
			log.info("Session terminated [%s]", session);
			currentSession = null;
			tryReleaseLockIfNotRequired();
			terminating = false;
			clearSession(session.updatesDeviceStatus());
			session.invalidate();
			if (shutdown != null) {
				shutdown.countDown();
			} else if (nextSession != null) {
				if (haveDeviceStatusLock() || !nextSession.updatesDeviceStatus()) {
					log.info("Starting delayed session [%s]", nextSession);
					currentSession = nextSession;
					nextSession = null;
					currentSession.start();
				}
			}
		}
		/**
		 * With no running session, the lock is released and the latch counted down at once;
		 * otherwise both wait for sessionTerminated.
		 */
		public synchronized void initiateShutdown() {
			if (shutdown != null) {
				log.warn("Session shutdown already initiated");
			} else {
				shutdown = new CountDownLatch(1);
				if (currentSession != null) {
					log.info("Session shutdown initiated");
					if (nextSession != null) {
						log.info("Discarding delayed session [%s]: shutdown", nextSession);
						nextSession = null;
					}
					if (!terminating) {
						log.info("Terminating session [%s]: shutdown", currentSession);
						terminating = true;
						currentSession.terminate();
					}
				} else {
					if (lock != null) {
						lock.release();
						lock = null;
					}
					shutdown.countDown();
				}
			}
		}
		/**
		 * Not synchronized, so waiting here does not block sessionTerminated, which counts the
		 * latch down. initiateShutdown must have been called first.
		 */
		public void waitForShutdown() throws InterruptedException {
			assert shutdown != null : "called waitForShutdown() without first calling initiateShutdown()";
			if (shutdown.getCount() > 0) {
				log.info("Session shutdown pending");
				shutdown.await();
				log.info("Session shutdown complete");
			}
		}
		synchronized AgentDeviceSession attachExternalAgentSession(String tunnelSessionId, AgentDeviceSessionTunnelledSession tunnelledSession) {
			if (currentSession instanceof AgentDeviceSession) {
				AgentDeviceSession ads = (AgentDeviceSession) currentSession;
				if (ads.attach(tunnelSessionId, tunnelledSession)) return ads;
			}
			return null;
		}
	}

	/**
	 * Called by the session itself. The upgrade controller gets the firmware version known at this
	 * moment.
	 */
	synchronized void setAssociatedDeviceSession(AssociatedDeviceSession associatedDeviceSession) {
		this.associatedDeviceSession = associatedDeviceSession;
		upgradeController.setAssociatedDeviceSession(associatedDeviceSession, controller.getFirmwareVersion());
	}

	/**
	 * Listeners are notified before session state is cleared and any queued session starts.
	 */
	synchronized void sessionTerminated(DeviceSession session) {
		fireDeviceUpdated();
		sessionController.sessionTerminated(session);
	}

	/**
	 * The badge-removed notice is sent only for sessions that updated device status. Upgrade
	 * state, capabilities, board options and the associated session are always cleared.
	 */
	private void clearSession(boolean updateStatus) {
		if (updateStatus) controller.notifyBadgeRemoved();
		upgradeStatus = null;
		upgradeController.clearSession();
		capsConfiguration = null;
		controller.setBoardOptions(null);
		associatedDeviceSession = null;
	}

	public void initiateShutdown() {
		sessionController.initiateShutdown();
	}

	/**
	 * An interrupted wait is logged and the method returns without waiting further.
	 */
	public void waitForShutdown() {
		try {
			sessionController.waitForShutdown();
		} catch (InterruptedException e) {
			log.error(e, "Session shutdown wait interrupted");
		}
	}

	/**
	 * Prefers the active connection's address and otherwise falls back to the best non-loopback
	 * path, which favours IPv4.
	 */
	public synchronized String getCurrentHostAddress() {
		if (connectionData != null) {
			return connectionData.getAddress().getHostAddress();
		}
		Entry<DeviceDiscoveryPath, DiscoveryStatus> path = bestPrettyPath();
		if (path == null) return null;
		return path.getKey().getAddress().getHostAddress();
	}

	public synchronized void requestReturnToBase(boolean touchAssignAutoReturn) {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.requestReturnToBase(touchAssignAutoReturn);
		}
	}

	public void addUpgradeCompletionListener(DeviceUpgradeCompletionListener listener) {
		addListener(DeviceUpgradeCompletionListener.class, listener);
	}

	public void removeUpgradeCompletionListener(DeviceUpgradeCompletionListener listener) {
		removeListener(DeviceUpgradeCompletionListener.class, listener);
	}

	@Override
	public void upgradeComplete(String did, DeviceUpgradeError error) {
		for (DeviceUpgradeCompletionListener listener : listenerList.getListeners(DeviceUpgradeCompletionListener.class)) {
			try {
				listener.upgradeComplete(did, error);
			} catch (Throwable t) {
				log.error(t, "Error calling upgrade listener: %s", listener);
			}
		}
	}

	/**
	 * Only Albenex image files are passed on; any other image is logged and ignored without an
	 * exception.
	 */
	public synchronized void requestUpgrade(DeviceImageFile image, boolean forceImmediateUpgrade, AuditSession auditSession) throws DeviceUpgradeException {
		if (image instanceof AlbenexDeviceImageFile) {
			upgradeController.request((AlbenexDeviceImageFile) image, getBandwidthManager(), forceImmediateUpgrade, auditSession);
		} else {
			log.error("attempted to upgrade PSS2 device with image %s", image);
		}
	}

	public void upgradeAgentConnected() {
		upgradeController.agentConnected();
	}

	public synchronized void cancelDownload(DownloadImpl download, AuditSession auditSession) {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.cancelDownload(download, auditSession);
		} else {
			log.info("cancelDownload - cannot cancel download, associated device session is null.");
		}
	}

	public synchronized void retryDownloads() {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.retryDownloads();
		}
	}

	public synchronized void cancelDownloads(AuditSession auditSession) {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.cancelDownloads(auditSession);
		}
	}

	public synchronized void abandonFailedDownloads() {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.abandonFailedDownloads();
		}
	}

	public DeviceStatus getStatus() {
		return controller.getStatus();
	}

	public Session getSessionStatus() {
		return controller.getStatus().getSessionStatus();
	}

	public synchronized boolean isUnconfigured() {
		return !controller.isInDatabase();
	}

	public synchronized boolean isUnconfiguredDeviceNotSeenRecently() {
		return isUnconfigured() && discoveryPaths.isEmpty();
	}

	/**
	 * This and the setters below write nothing unless the device status lock is held, so while
	 * another holder has the lock it alone changes the shared status.
	 */
	public void setStatus(Session sessionStatus) {
		setStatus(sessionStatus, false);
	}

	public void setStatus(Session sessionStatus, boolean showUpgradingStatus) {
		if (sessionController.haveDeviceStatusLock()) {
			getStatus().setSessionStatus(sessionStatus, showUpgradingStatus);
		}
	}

	public synchronized void setSessionDisconnectedStatus() {
		if (sessionController.haveDeviceStatusLock()) {
			controller.clearCannotDownloadWarning();
			getStatus().restoreDisconnectedStatus(true);
		}
	}

	public void setManagedByAnotherBasestationStatus(String basestationHost) {
		if (sessionController.haveDeviceStatusLock()) {
			getStatus().setManagedByAnotherBasestationStatus(basestationHost);
		}
	}

	public void setSendingImageStatus(DeviceStatus.DeviceImageDescription image) {
		if (sessionController.haveDeviceStatusLock()) {
			getStatus().setSendingImageStatus(image);
		}
	}

	public void setUpgradeStatus(DeviceStatus.UpgradeStatus upgrade) {
		if (sessionController.haveDeviceStatusLock()) {
			getStatus().setUpgradeStatus(upgrade);
		}
	}

	/**
	 * Chooses the disconnected reason by priority. With discovery data present: basestation key
	 * mismatch, shareable key mismatch, then associated-but-no-tunnel, then unconfigured. Without
	 * it: seen on the management path only, or else the controller's not-present state. For
	 * example, a wrong basestation key gives WrongBasestation even when the shareable key is also
	 * wrong.
	 */
	private synchronized void updateDisconnectedStatus(boolean updateUi) {
		if (!sessionController.haveDeviceStatusLock()) return;
		DeviceStatus.Disconnected disconnectedStatus;
		boolean discoveryDataSeenRecently = discoveryDataSeenRecently();
		if (discoveryDataSeenRecently && basestationKeyAdvertised() && !basestationKeyMatches()) {
			disconnectedStatus = DeviceStatus.Disconnected.WrongBasestation;
		} else if (discoveryDataSeenRecently && shareableKeyAdvertised() && !shareableKeyMatches()) {
			disconnectedStatus = DeviceStatus.Disconnected.WrongKey;
		} else if (discoveryDataSeenRecently && shareableKeyAdvertised() && !isShareableKeyCapabilityAdvertised(SHAREABLE_KEY_CAP_DEVAGENT_TUNNEL) && !basestationKeyAdvertised()) {
			disconnectedStatus = DeviceStatus.Disconnected.NotAssociated;
		} else if (discoveryDataSeenRecently && (isUnconfigured() || !shareableKeyAdvertised())) {
			disconnectedStatus = DeviceStatus.Disconnected.Unconfigured;
		} else if (!discoveryDataSeenRecently && seenRecentlyOnManagementPath()) {
			disconnectedStatus = DeviceStatus.Disconnected.DiscoveredWithoutData;
		} else {
			disconnectedStatus = getController().getNotPresentDisconnectedState();
		}
		getStatus().updateDisconnectedStatus(disconnectedStatus, !sessionController.haveSession(), discoveryDataSeenRecently, updateUi);
		// Without a full-data path the location is cleared and haveSetLocation reset, so the next
		// updateLocation writes it afresh.
		if (!discoveryDataSeenRecently) {
			haveSetLocation = false;
			controller.setCurrentDeviceLocation(null, null, false);
		}
	}

	public void setAwaitingDeviceStartupStatus() {
		setStatus(Session.AwaitingDeviceStartUp, true);
	}

	public void setReadyForUseStatus() {
		setStatus(Session.ReadyForUse);
		fireDeviceUpdated();
	}

	/**
	 * The status is set before auto-assignment is attempted.
	 */
	public void setAwaitingOperatorAssignmentStatus() {
		setStatus(Session.AwaitingOperatorAssignment, true);
		fireDeviceUpdated();
		getDeviceLogic().maybeAutoAssign(controller);
	}

	public void setReassigningStatus() {
		setStatus(Session.ReassigningOperator);
		fireDeviceUpdated();
	}

	/**
	 * Reads the field without synchronization, unlike the other state queries below.
	 */
	public boolean isAssociated() {
		return associatedDeviceSession != null;
	}

	public synchronized boolean isReturnable() {
		boolean returnable =
			associatedDeviceSession != null &&
			!associatedDeviceSession.isTerminated() &&
			associatedDeviceSession.isInField();
		return returnable;
	}

	/**
	 * Assignable only while the live session is at base and neither reassigning nor entering the
	 * field.
	 */
	public synchronized boolean isAssignable() {
		return associatedDeviceSession != null &&
			!associatedDeviceSession.isTerminated() &&
			associatedDeviceSession.isAtBase() &&
			!associatedDeviceSession.isReassigning() &&
			!associatedDeviceSession.isEnteringField();
	}

	public synchronized boolean isIdle() {
		return associatedDeviceSession != null &&
				!associatedDeviceSession.isTerminated() &&
				associatedDeviceSession.isIdle();
	}

	public synchronized boolean isUpgradable() {
		return isIdle();
	}

	public DeviceType getDeviceType() {
		return DeviceType.forHwRevision(controller.getHardwareRevision());
	}

	/**
	 * Returns an empty string when no full-data management path exists. The USB marker is appended
	 * only after a known basestation host.
	 */
	public synchronized String getBasestation() {
		if (!discoveryDataSeenRecently()) return "";
		StringBuffer str = new StringBuffer();
		if (basestationHost != null) str.append(basestationHost);
		if (connectionData != null && connectionData.isUsbAttached() && basestationHost != null) str.append(" [USB]");
		return str.toString();
	}

	/**
	 * Any legacy upgrade status other than Unknown means the device reported one, and that selects
	 * the fast upgrade path.
	 */
	public boolean isFastUpgradeSupported() {
		return getStatus().getLegacyUpgradeStatus() != LegacyUpgradeStatus.Unknown;
	}

	public String getUpgradePath(ImageType type) {
		return getDeviceType().getUpgradePath(type, isFastUpgradeSupported());
	}

	/**
	 * True if either the legacy status or the upgrade controller reports an upgrade.
	 */
	public boolean isUpgradeInProgress() {
		return getStatus().isLegacyUpgradeInProgress() || upgradeController.isUpgradeInProgress();
	}

	@Override
	public synchronized String toString() {
		StringBuffer str = new StringBuffer(getDevice().toString());
		String address = getCurrentHostAddress();
		if (address != null) {
			str.append(", currentAddress=");
			str.append(address);
		}
		String version = controller.getDisplayVersion();
		if (version != null) {
			str.append(", version=");
			str.append(version);
		}
		return str.toString();
	}

	protected void fireDeviceUpdated() {
		controller.getListenerSet().deviceUpdated(controller);
	}

	public void ioErrorInSession(DeviceSession deviceSession, Throwable e) {
		log.error(e, "Received error in device session");
		setStatus(Session.Error);
	}

	public DeviceConnectionData getConnectionData() {
		return connectionData;
	}

	public synchronized void setReturnedManually(boolean wasReturnedManually) {
		if (associatedDeviceSession == null) {
			log.warn("Cannot return manually: no AssociatedDeviceSession");
			return;
		}
		legacyReturnedManually = wasReturnedManually;
		associatedDeviceSession.setReturnedManually(wasReturnedManually);
	}

	public synchronized boolean wasLegacyReturnedManually() {
		return legacyReturnedManually;
	}

	public synchronized boolean isFactoryResettable() {
		return discoveryDataSeenRecently() && resetKeyAdvertised() && resetKeyMatches();
	}

	/**
	 * The field is copied to a local so the null check and the call use the same session. Without
	 * a session the command is returned unrun.
	 */
	public RemoteCommand runRemoteCommand(RemoteCommand cmd) throws IOException, InterruptedException {
		AssociatedDeviceSession session = associatedDeviceSession;
		assert session != null;
		if (session != null) {
			return session.runRemoteCommand(cmd);
		}
		return cmd;
	}

	/**
	 * A null URL means the stream on that path is gone. A path not in the map is only logged. An
	 * update fires only when a stream appears, disappears or changes URL or codec.
	 */
	public synchronized void liveRtspStreamAvailable(DeviceDiscoveryPath path, String url, VideoCodec vcodec) {
		DiscoveryStatus status = discoveryPaths.get(path);
		if (status == null) {
			log.error("RTSP stream %s for unknown discovery path %s", url == null ? "lost" : "available", path);
			return;
		}
		RtspLiveStream s = status.rtspLiveStream;
		if (s == null) {
			if (url != null) {
				s = new RtspLiveStream(url, vcodec);
				log.info("Live stream available: %s", s);
				status.rtspLiveStream = s;
				fireDeviceUpdated();
			}
		} else {
			if (url == null) {
				log.info("Live stream lost: %s", s);
				status.rtspLiveStream = null;
				fireDeviceUpdated();
			} else if (s.update(url, vcodec)) {
				log.info("Live stream updated: %s", s);
				fireDeviceUpdated();
			}
		}
	}

	/**
	 * Picks the best path that currently has a stream, so a stream on the preferred path wins over
	 * one elsewhere.
	 */
	public synchronized RtspLiveStream getLiveRtspStream() {
		Entry<DeviceDiscoveryPath, DiscoveryStatus> best = bestPath(CollectionUtil.filterMap(discoveryPaths, RTSP_LIVE_STREAM_FILTER));
		if (best == null) return null;
		return best.getValue().rtspLiveStream;
	}

	public synchronized String getLiveRtspStreamUrl() {
		RtspLiveStream s = getLiveRtspStream();
		if (s != null) return s.getUrl();
		return null;
	}

	public synchronized VideoCodec getLiveRtspStreamVideoCodec() {
		RtspLiveStream s = getLiveRtspStream();
		if (s != null) return s.getVideoCodec();
		return null;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public synchronized void setJsonInterfaceVersion(InterfaceVersion jsonInterfaceVersion) {
		this.jsonInterfaceVersion = jsonInterfaceVersion;
	}

	public synchronized InterfaceVersion getJsonInterfaceVersion() {
		return jsonInterfaceVersion;
	}

	/**
	 * The upgrade controller sees every status. The status is stored whenever it differs from the
	 * previous one, but listeners hear about it only when the controller also asks for it to be
	 * processed.
	 */
	public synchronized void upgradeStatusEvent(UpgradeStatus upgradeStatus) {
		boolean process = upgradeController.status(upgradeStatus, controller.getFirmwareVersion());
		if (!upgradeStatus.equals(this.upgradeStatus)) {
			this.upgradeStatus = upgradeStatus;
			if (process) fireUpgradeStatusEvent(upgradeStatus);
		}
	}

	public synchronized UpgradeStatus getUpgradeStatus() {
		return upgradeStatus;
	}

	public void addDeviceUpgradeListener(DeviceUpgradeListener listener) {
		addListener(DeviceUpgradeListener.class, listener);
	}

	public void removeDeviceUpgradeListener(DeviceUpgradeListener listener) {
		removeListener(DeviceUpgradeListener.class, listener);
	}

	private void fireUpgradeStatusEvent(UpgradeStatus upgradeStatus) {
		for (DeviceUpgradeListener listener : listenerList.getListeners(DeviceUpgradeListener.class)) {
			listener.upgradeStatusEvent(upgradeStatus);
		}
	}

	public synchronized AlbenexDeviceImageFile getUpgradeImage() {
		return upgradeController.getImage();
	}

	public synchronized boolean getUpgradeLastWrittenImageMatches(DeviceImageFile image, ImageType type) {
		return upgradeController.getLastWrittenImageMatches(image, type);
	}

	public synchronized UpgradeImageWritten upgradeImageWritten(ImageType type, String path) {
		return upgradeController.imageWritten(type, path);
	}

	public synchronized void upgradeRebootPending() {
		upgradeController.rebootPending();
	}

	public synchronized void setUpgradeStatusEnabled(boolean upgradeStatusEnabled) {
		upgradeController.statusEnabled(upgradeStatusEnabled);
	}

	public synchronized void upgradeFailed(DeviceUpgradeError error) {
		upgradeController.failed(error);
	}

	/**
	 * The array is stored as given and listeners are then told that the configuration changed.
	 */
	public synchronized void capsConfigurationEvent(
			Pss2DeviceCapabilityConfiguration[] capsConfiguration) {
		this.capsConfiguration = capsConfiguration;
		fireCapsConfigurationEvent();
	}

	public synchronized Pss2DeviceCapabilityConfiguration[] getCapsConfiguration() {
		return capsConfiguration;
	}

	public void addCapsConfigurationListener(DeviceCapabilitiesConfigurationListener listener) {
		addListener(DeviceCapabilitiesConfigurationListener.class, listener);
	}

	public void removeCapsConfigurationListener(DeviceCapabilitiesConfigurationListener listener) {
		removeListener(DeviceCapabilitiesConfigurationListener.class, listener);
	}

	private void fireCapsConfigurationEvent() {
		for (DeviceCapabilitiesConfigurationListener listener : listenerList.getListeners(DeviceCapabilitiesConfigurationListener.class)) {
			listener.deviceCapabilitiesConfigurationEvent();
		}
	}

	public synchronized boolean getTouchAssignEnabled() {
		return controller.getTouchAssignEnabled();
	}

	public synchronized void boardOptionsEvent(BoardOptions boardOptions) {
		controller.setBoardOptions(boardOptions);
	}

	public synchronized void boardOptionsConfigure(BoardOptions boardOptions) {
		if (associatedDeviceSession != null) {
			try {
				associatedDeviceSession.boardOptionsConfigure(boardOptions);
			} catch (IOException e) {
				log.error(e, "Error configuring board options");
			}
		}
	}

	/**
	 * Not synchronized and with no null check; it may only be called while an associated session
	 * exists.
	 */
	public void reassignStatusEvent(ReassignStatus reassignStatus) {
		associatedDeviceSession.reassignStatusChanged(reassignStatus);
	}

	public void reassignConfigurationEvent(ReassignConfigurationResponse reassignConfigurationResponse) {
		associatedDeviceSession.reassignConfigurationResponseReceived(reassignConfigurationResponse);
	}

	private Logic getLogic() {
		return controller.getLogic();
	}

	private DeviceLogic getDeviceLogic() {
		return controller.getLogic().deviceLogic();
	}

	public synchronized void clockSyncStatusEvent(ClockSyncStatus clockSyncStatus) {
		if (associatedDeviceSession != null) {
			associatedDeviceSession.clockSyncStatusEvent(clockSyncStatus.getState());
		}
	}

	public AgentDeviceSession attachExternalAgentSession(String tunnelSessionId, AgentDeviceSessionTunnelledSession tunnelledSession) {
		return sessionController.attachExternalAgentSession(tunnelSessionId, tunnelledSession);
	}

	/**
	 * Null when no lock has been requested, or after a failure or release.
	 */
	public DeviceStatusControlLock getDeviceStatusControlLock() {
		return sessionController.lock;
	}

	public String getAdvertisedShortId() {
		return advertisedShortId;
	}

	/**
	 * The dock controller of the current connection path doubles as the bandwidth manager; null
	 * when there is no connection or no dock controller.
	 */
	public DownloadBandwidthManager getBandwidthManager() {
		return connectionData == null
				? null
				: connectionData.getPath().getDockController();
	}

	public boolean isAutoReassigning() {
		return associatedDeviceSession == null
				? false
				: associatedDeviceSession.isReassigning();
	}

}
