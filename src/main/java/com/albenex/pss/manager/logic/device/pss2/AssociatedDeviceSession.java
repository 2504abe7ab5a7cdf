/*
 * Runs the manager's side of a session with one associated device, reading and writing files under
 * /tmp/media on the session's connection and, when the device accepts one, using an extra JSON
 * channel for capabilities, clock sync, upgrade status, battery and reassign messages. Callbacks
 * from other threads become Event tasks that are handled one at a time on the session thread,
 * where the State field decides each reaction; events that arrive too early are deferred and
 * replayed at the next settled state. A timer polls the device's reported state file, and the
 * changes it finds drive the cycle: return to base, download recordings as one batch, await an
 * operator, check the clock and enter the field, or reassign and go back out without a new field
 * trip. Firmware upgrades are accepted only in idle states and can be chained by the device's
 * upgrade status messages. The Init event must run first: it checks the device id, takes the
 * session lock, opens JSON, requests settings and starts polling.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.ChargerStatus;
import com.albenex.pss.manager.json.ClockSyncClientState;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.json.ReassignConfiguration;
import com.albenex.pss.manager.json.ReassignConfigurationResponse;
import com.albenex.pss.manager.json.ReassignStatus;
import com.albenex.pss.manager.json.TouchAssignEnable;
import com.albenex.pss.manager.json.UpgradeImageWritten;
import com.albenex.pss.manager.json.UpgradeStatus;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.CompanionAppDeviceInfo;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.logic.device.DeviceUpdateBatch;
import com.albenex.pss.manager.logic.device.DeviceUpgradeListener;
import com.albenex.pss.manager.logic.device.GlobalDeviceProfile;
import com.albenex.pss.manager.logic.device.PendingOperatorAssignment;
import com.albenex.pss.manager.logic.device.TimecodeTrackWriter;
import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.logic.download.DownloadBatch;
import com.albenex.pss.manager.logic.download.DownloadBatchListener;
import com.albenex.pss.manager.logic.download.DownloadBatchStatus;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.NetworkDownloadFileFetchInitiator;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFileSlice;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;
import com.albenex.pss.manager.metadata.DeviceFieldTripMetadataKey;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceFieldTrip;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DownloadProtocol;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.model.monitor.DeviceDownloadCommsWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.ssh.FileInfo;
import com.albenex.pss.manager.ssh.HoldSessionLock;
import com.albenex.pss.manager.ssh.JsonConnection;
import com.albenex.pss.manager.ssh.ListRemoteFiles;
import com.albenex.pss.manager.ssh.MoveFile;
import com.albenex.pss.manager.ssh.ReadRemoteFile;
import com.albenex.pss.manager.ssh.ReadSdCardIds;
import com.albenex.pss.manager.ssh.RemoteCommand;
import com.albenex.pss.manager.ssh.RemoveRemoteFile;
import com.albenex.pss.manager.ssh.SdCardId;
import com.albenex.pss.manager.ssh.SetDate;
import com.albenex.pss.manager.ssh.TestRemoteFile;
import com.albenex.pss.manager.ssh.WriteClientIpAddress;
import com.albenex.pss.manager.ssh.WriteRemoteFile;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BeaconAdto;
import com.albenex.pss.manager.logic.beacon.Beacon;
import com.albenex.pss.manager.logic.beacon.BeaconJsonParser;
import com.albenex.pss.manager.logic.beacon.BeaconLogic;
import com.albenex.pss.manager.model.beacon.BeaconGroup;
import com.albenex.pss.mediaserver.BurninTextFormatDialect;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance exists per connection and registers itself with its Pss2DeviceController in start.
 * The interfaces it implements are all callbacks from other threads, and each one only queues an
 * Event, so every state change happens on the session thread.
 */
public class AssociatedDeviceSession extends DeviceSession implements
		DeviceUpgradeListener,
		DownloadImpl.DownloadTerminatedListener,
		DownloadImpl.Deleter,
		DeviceCapabilitiesConfigurationListener,
		DownloadBatchListener
{
	private static final Log LOG = Log.makeLog();
	/**
	 * Delay in ms before the next read of the device state file. Each poll schedules the next one,
	 * so the file is read about every 2 s for as long as the session runs and no read fails.
	 */
	private static final int IDLE_POLL_INTERVAL_MS = 2000;
	/**
	 * If clock sync is enabled but not yet complete when entering the field, the session waits
	 * this long (10 s) for a synchronised report before stepping the clock itself and carrying on.
	 */
	private static final int CLOCK_SYNC_TIMEOUT_MS = 10000;
	/**
	 * Group 1 is the local basestation random id and group 2 the field trip random id, each eight
	 * hex digits, as writeMetadata formats them into the file name.
	 */
	public static final Pattern FIELDTRIP_METADATA_FILE_IDS_PATTERN = Pattern
			.compile(".*PSS-fieldtrip-(\\p{XDigit}{8})-(\\p{XDigit}{8})");

	/**
	 * The manager's own session phases. They are separate from DeviceState, which is what the
	 * device reports in its state file.
	 */
	private enum State
	{
		Init,
		SessionLockFailed,
		ReturningToBase,
		Downloading,
		CannotDownload,
		AwaitingAssignment,
		CheckingDateTime,
		EnteringField,
		AwaitingDisconnect,
		Recovery,
		Upgrading,
		UpgradeDisconnecting,
		UpgradeRestart,
		AwaitReassignStatus,
		AwaitReassignSetup;

		/**
		 * States in which the device may drop the connection as part of normal work. processEvent
		 * uses this only to log an IOException at info level rather than as an unexpected loss;
		 * the session stops either way.
		 */
		public boolean isDisconnectExpected()
		{
			switch (this) {
			case CannotDownload:
			case AwaitingAssignment:
			case AwaitingDisconnect:
			case UpgradeRestart:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Only Init defers a short id change, because the write must wait until init has checked
		 * the device and taken the session lock.
		 */
		public boolean deferIdChange()
		{
			switch (this) {
			case Init:
				return true;
			default:
				return false;
			}
		}

		/**
		 * True while an assignment is being taken to the field: the clock check and the wait for
		 * the device to report InField.
		 */
		public boolean isEnteringField()
		{
			switch (this) {
			case CheckingDateTime:
			case EnteringField:
				return true;
			default:
				return false;
			}
		}

		/**
		 * States that already hold an operator assignment. A new assignment in these states only
		 * rewrites the operator file, and only these states accept a return-to-base request.
		 */
		public boolean isAssigned()
		{
			switch (this) {
			case AwaitingDisconnect:
			case EnteringField:
				return true;
			default:
				return false;
			}
		}

		/**
		 * Idle states are the only ones in which UpgradeEvent starts an upgrade; in every other
		 * state the request fails with DeviceNotReady.
		 */
		public boolean isIdle()
		{
			switch (this) {
			case AwaitingAssignment:
			case Recovery:
				return true;
			default:
				return false;
			}
		}
	}

	/**
	 * Read and written only on the session thread, except that ignoreEvent logs it.
	 */
	private State state = State.Init;
	/**
	 * Holds events that came in while the session could not handle them yet. They are run by
	 * processDeferredEvents, which is called each time the session reaches a settled state.
	 */
	private Queue<Event> deferedEventQueue = new LinkedList<>();
	/**
	 * The current download batch, or null. It is replaced under addDownloadsLock and set back to
	 * null once a finished batch has been handled.
	 */
	private DownloadBatch downloadBatch;
	/**
	 * Guards downloadBatch between building a new batch and terminate, which can be called from
	 * other threads and abandons the batch.
	 */
	private Object addDownloadsLock = new Object();
	/**
	 * Last state the device reported, held atomically because isInField and isAtBase may be read
	 * from other threads. It starts as Unknown and is reset when the session stops, unless the
	 * device was left recording.
	 */
	private AtomicReference<DeviceState> lastKnownDeviceState = new AtomicReference<>(
			DeviceState.Unknown);
	private JsonConnection jsonConnection;
	/**
	 * The three timers all run on the shared timer thread. cancelTimers stops them when the
	 * session stops, and each scheduling method cancels its own earlier task first.
	 */
	private TimerTask deviceStatusTimerTask;
	private TimerTask clockSyncTimerTask;
	private TimerTask randomReturnTimerTask;
	/**
	 * Set in init from the JSON upgradeStatusEnable reply; false when there is no JSON connection.
	 * It decides how an upgrade image is chosen and how the session behaves after the image is
	 * written.
	 */
	private boolean upgradeStatusEnabled;
	/**
	 * True from a successful reassign configuration until awaitAssignment. While set, atBase keeps
	 * the assignment, downloads end in jsonReassign, and entering the field makes no new field
	 * trip.
	 */
	private AtomicBoolean isReassigning = new AtomicBoolean(false);
	/**
	 * Set from outside through setReturnedManually and cleared when the device reaches the field.
	 * A manual return overrides reassigning, so the assignment is cleared at base.
	 */
	private AtomicBoolean returnedManually = new AtomicBoolean(false);
	/**
	 * Metadata files on the device whose field trips the manager already knows. They are not
	 * downloaded, and are removed from the device only after a batch with no errors.
	 */
	private List<FileInfo> duplicateMetadataFiles;
	/**
	 * clockSyncEnabled says the device will report clock sync status over JSON; clockSyncComplete
	 * says it has reported synchronised. Both are reset in init and updated by ClockSyncStatus
	 * events.
	 */
	private boolean clockSyncEnabled;
	private boolean clockSyncComplete;
	/**
	 * Delay in ms before an automatic return to base, or null when random return is off. It is
	 * computed in doAssign and used by inField.
	 */
	private Long randomReturnTime;
	/**
	 * The assignment being taken to the field, kept from enterField until
	 * enterFieldClockSynchronised has used it to start the field trip.
	 */
	private PendingOperatorAssignment pendingAssignment;

	/**
	 * Base of all session events. call runs on the session thread and passes through processEvent,
	 * so an IOException from handle stops the session rather than reaching the executor.
	 */
	private abstract class Event extends DeviceSession.Task
	{
		protected void ignoreEvent()
		{
			LOG.info("Ignoring " + this + " event in " + state + " state");
		}

		@Override
		public DeviceSession.TaskResult call() throws InterruptedException
		{
			return processEvent(this);
		}

		public abstract void handle() throws InterruptedException, IOException;
	}

	public enum DeviceState
	{
		// The order should match the state values written by the device
		// to disk, which are read by the manager using this order.
		Unknown,
		StartingUp,
		ShuttingDown,
		AtBase,
		InField,
		Recovery,

		/* ignore reassign requests from JSON mechanism */
		InFieldIgnoreReassign
	}

	public AssociatedDeviceSession(
			DeviceConnectionData connectionData,
			Pss2DeviceController deviceController,
			Logic logic,
			PssServerListenerSet listenerSet,
			ExecutorService executor)
	{
		super(connectionData, deviceController, logic, listenerSet, executor);

		// A device without a short id cannot be handled here, since the short id is written to the
		// device and compared against the advertised one in init.
		assert getDevice().getShortId() != null : "Device doesn't have shortId: "
				+ getDevice().getLongId();
	}

	public boolean isEnteringField()
	{
		return state.isEnteringField();
	}

	public boolean isInField()
	{
		return lastKnownDeviceState.get() == DeviceState.InField;
	}

	public boolean isAtBase()
	{
		return lastKnownDeviceState.get() == DeviceState.AtBase;
	}

	public boolean isIdle()
	{
		return state.isIdle();
	}

	@Override
	protected void start()
	{
		// The controller must know this session before the session thread starts, so that
		// callbacks such as id changes or assignments can reach it.
		deviceController.setAssociatedDeviceSession(this);

		super.start();
	}

	@Override
	public void terminate()
	{
		super.terminate();

		// terminate may run on any thread, so the batch is abandoned under the lock to avoid a
		// race with addDownloadsLocked replacing it.
		synchronized (addDownloadsLock) {
			if (downloadBatch != null)
				downloadBatch.abandonAll(DownloadStatus.AbandonCause.ConnectionTerminated);
		}
	}

	/**
	 * Safe from any thread: the event is submitted as a task and later handled on the session
	 * thread through processEvent.
	 */
	private void queueEvent(Event event)
	{
		submitTask(event);
	}

	/**
	 * Must run on the session thread because the deferred queue is an unsynchronised LinkedList
	 * that only that thread touches.
	 */
	private void deferEvent(Event event)
	{
		assert onDeviceSessionThread();

		LOG.info("deferring " + event + " in " + state + " state");
		deferedEventQueue.add(event);
	}

	/**
	 * Each task is cancelled and its field cleared, so a later schedule call does not cancel a
	 * task that has already finished.
	 */
	private void cancelTimers()
	{
		if (deviceStatusTimerTask != null) {
			deviceStatusTimerTask.cancel();
			deviceStatusTimerTask = null;
		}

		if (clockSyncTimerTask != null) {
			clockSyncTimerTask.cancel();
			clockSyncTimerTask = null;
		}

		if (randomReturnTimerTask != null) {
			randomReturnTimerTask.cancel();
			randomReturnTimerTask = null;
		}
	}

	@Override
	protected Key getConnectionKey()
	{
		return logic.shareableKeyLogic().getBasestationKey();
	}

	// --------------------------------------------------
	// connected
	// --------------------------------------------------

	@Override
	protected DeviceSession.TaskResult connected() throws InterruptedException
	{
		// Listeners are registered before init so that upgrade and capability replies coming back
		// from the JSON requests made in init are not missed. disconnect removes them again.
		deviceController.addDeviceUpgradeListener(this);
		deviceController.addCapsConfigurationListener(this);

		return processEvent(new InitEvent());
	}

	/**
	 * Converts the outcome of one event into a task result: CONTINUE keeps the session alive and
	 * STOP ends it. Only IOException is caught here; an Error such as a device id mismatch passes
	 * through.
	 */
	private DeviceSession.TaskResult processEvent(Event event)
			throws InterruptedException
	{
		try {
			dispatchEvent(event);

			return DeviceSession.TaskResult.CONTINUE;
		} catch (IOException e) {
			// For example, an IOException in AwaitingDisconnect is expected because the device
			// leaves the base, while the same exception in Downloading is logged as an error.
			if (state.isDisconnectExpected())
				LOG.info("IOException in %s state: %s", state, e.getMessage());
			else {
				LOG.error(
						e,
						"Device unexpectedly gone in %s state - has it been disconnected early?",
						state);
			}
			return DeviceSession.TaskResult.STOP;
		}
	}

	@Override
	protected void stopped()
	{
		// Timers are cancelled first so that no poll, clock-sync timeout or random return event is
		// queued after the session has stopped.
		cancelTimers();

		// If device was InField and we were awaiting disconnection, then
		// leave it set to InField as it should carry on recording.
		// Otherwise the last known state is reset to Unknown.
		if (lastKnownDeviceState.get() != DeviceState.InField
				|| state != State.AwaitingDisconnect)
			lastKnownDeviceState.set(DeviceState.Unknown);

		super.stopped();
	}

	// --------------------------------------------------
	// init
	// --------------------------------------------------

	private class InitEvent extends Event
	{
		@Override
		public void handle() throws InterruptedException, IOException
		{
			init();
		}
	}

	/**
	 * Runs the start-up steps in a fixed order and checks for termination between each one,
	 * because any step can end the session, for example a failed session lock. The state stays
	 * Init when this returns; the first status poll moves it on.
	 */
	private void init() throws IOException, InterruptedException
	{
		assert state == State.Init;

		if (terminationRequested())
			return;

		// The id check comes first so that nothing is written to a device that is not the one the
		// session expects.
		checkDeviceId();

		if (terminationRequested())
			return;

		obtainSessionLock();

		if (terminationRequested())
			return;

		// The JSON connection must be open before the requests below. Each of them skips or falls
		// back when jsonConnection is still null.
		openJsonConnection();

		if (terminationRequested())
			return;

		requestDeviceCapabilities();

		if (terminationRequested())
			return;

		requestCapsConfiguration();

		if (terminationRequested())
			return;

		requestClockSync();

		if (terminationRequested())
			return;

		writeClientDetails();

		if (terminationRequested())
			return;

		readSdCardIds();

		if (terminationRequested())
			return;

		requestUpgradeStatus();

		if (terminationRequested())
			return;

		// Starts polling at once with Unknown as the last state. The first read that returns any
		// other state calls deviceStateChanged, which is what moves the session out of Init.
		requestDeviceStatus();

		if (terminationRequested())
			return;

		requestBatteryStatus();

		if (terminationRequested())
			return;

		requestBoardOptions();

		if (terminationRequested())
			return;

		deviceController.getController().logDeviceInfo();

		// The short id the device advertises wins over the one in the database when they differ. A
		// null advertised id leaves the database as it is.
		String advertisedShortId = deviceController.getAdvertisedShortId();
		if (advertisedShortId != null
				&& !StringUtil.areEqual(advertisedShortId, deviceController.getController()
						.getShortId()))
			deviceController.getController().setShortIdInDatabase(advertisedShortId);

		// Runs events deferred while in Init, such as short id changes and upgrade status reports.
		processDeferredEvents();
	}

	/**
	 * Lets deviceIdChanged carry a checked exception out of a callback that cannot declare one.
	 * dispatchEvent catches it and rethrows the wrapped exception so processEvent treats it like
	 * any other failure.
	 */
	private static class CallbackError extends Error
	{
		private static final long serialVersionUID = 1L;
		private final Exception e;

		public CallbackError(Exception e)
		{
			this.e = e;
		}

		/**
		 * Restores the original type: IOException and InterruptedException keep their checked
		 * types, RuntimeException is rethrown as is, and any other exception is wrapped in a plain
		 * Error.
		 */
		public void rethrow() throws IOException, InterruptedException
		{
			if (e instanceof IOException)
				throw (IOException) e;
			else if (e instanceof InterruptedException)
				throw (InterruptedException) e;
			else if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			else
				throw new Error(e);
		}
	}

	private void dispatchEvent(Event event) throws InterruptedException, IOException
	{
		try {
			event.handle();
		} catch (CallbackError e) {
			e.rethrow();
		}
	}

	/**
	 * The queue is copied and cleared before replay, so an event that defers itself again goes
	 * into the fresh queue instead of being replayed forever in this pass. On termination the
	 * remaining copied events are dropped.
	 */
	private void processDeferredEvents() throws InterruptedException, IOException
	{
		assert onDeviceSessionThread();

		if (deferedEventQueue.isEmpty())
			return;

		Queue<Event> events = new ArrayDeque<>(deferedEventQueue);
		deferedEventQueue.clear();

		while (!terminationRequested()) {
			Event event = events.poll();
			if (event == null)
				break;
			// Handled directly rather than through dispatchEvent, so a CallbackError raised here
			// is not unwrapped by this loop.
			event.handle();
		}
	}

	@Override
	protected void disconnect()
	{
		// Abandoning and waiting here means no download is still using the connection when it is
		// closed below.
		if (downloadBatch != null) {
			downloadBatch.abandonAll(DownloadStatus.AbandonCause.ConnectionFailed);
			downloadBatch.waitUntilComplete();
		}

		closeJsonConnection();

		deviceController.removeDeviceUpgradeListener(this);

		deviceController.removeCapsConfigurationListener(this);

		// Battery status is unknown once disconnected.
		deviceController.getController().setBatteryStatus(
				new BatteryStatus(ChargerStatus.unknown));

		super.disconnect();
	}

	/**
	 * Picks the status shown after disconnection. A failed lock and an expected firmware reboot
	 * get their own statuses; every other state falls back to the default.
	 */
	@Override
	protected void restoreDisconnectedStatus()
	{
		if (state == State.SessionLockFailed)
			deviceController.setStatus(DeviceStatus.Session.LockFailed);

		else if (state == State.UpgradeRestart)
			deviceController.setStatus(DeviceStatus.Session.NewFirmwareBoot);

		else
			super.restoreDisconnectedStatus();
	}

	/**
	 * Called by the controller. On the session thread the id is written at once, with checked
	 * exceptions wrapped in CallbackError; from any other thread the change is queued as an event.
	 */
	public void deviceIdChanged(Pss2DeviceController controller, String newShortId)
	{
		assert controller == deviceController;

		if (onDeviceSessionThread()) {
			try {
				idChanged(newShortId);
			} catch (IOException | InterruptedException e) {
				throw new CallbackError(e);
			}
		} else
			queueEvent(new IdChangedEvent(newShortId));
	}

	private class IdChangedEvent extends Event
	{
		private String newShortId;

		public IdChangedEvent(String newShortId)
		{
			this.newShortId = newShortId;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			idChanged(newShortId);
		}
	}

	/**
	 * In Init the change is deferred until init has finished. Otherwise the session status is
	 * saved and restored around the write, so the SendingShortId status set by writeShortId does
	 * not stay on display.
	 */
	private void idChanged(String newShortId) throws IOException, InterruptedException
	{
		if (state.deferIdChange())
			deferEvent(new IdChangedEvent(newShortId));
		else {
			DeviceStatus.Session status = deviceController.getSessionStatus();
			writeShortId(newShortId);
			deviceController.setStatus(status);
		}
	}

	public void assignmentRequested(
			Pss2DeviceController controller,
			PendingOperatorAssignment assignment)
	{
		assert controller == deviceController;
		queueEvent(new AssignmentRequestedEvent(assignment));
	}

	private class AssignmentRequestedEvent extends Event
	{
		private PendingOperatorAssignment assignment;

		public AssignmentRequestedEvent(PendingOperatorAssignment assignment)
		{
			this.assignment = assignment;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			doAssign(assignment);
		}
	}

	/**
	 * Three cases: from AwaitingAssignment the device is sent to the field; in an assigned state
	 * only the operator is replaced; in any other state the event waits in the deferred queue and
	 * is tried again at the next settled state.
	 */
	private void doAssign(PendingOperatorAssignment assignment)
			throws IOException, InterruptedException
	{

		// Reset first so a profile without random return clears any delay from an earlier
		// assignment. For example, min 60 and max 120 seconds give a delay of 1000 times the value
		// randomLong draws from those bounds, in milliseconds.
		randomReturnTime = null;

		if (assignment.deviceProfile.isRandomReturnEnabled())
			randomReturnTime = (1000 * NumberUtil.randomLong(
					assignment.deviceProfile.getRandomReturnSecsMin(),
					assignment.deviceProfile.getRandomReturnSecsMax()));

		if (state == State.AwaitingAssignment) {
			if (!terminationRequested())
				enterField(assignment);
			// The assignment is released in both handled branches, even when termination skipped
			// entering the field. It is not released when deferred, because the deferred event
			// still needs it.
			assignment.release();
		} else if (state.isAssigned()) {
			// existing assignment; just update to the new operator,
			// keeping the current session status.
			DeviceStatus.Session status = deviceController.getSessionStatus();
			writeOperator(assignment.operator);
			deviceController.setStatus(status);
			assignment.release();
		} else
			deferEvent(new AssignmentRequestedEvent(assignment));
	}

	public void requestReturnToBase(boolean touchAssignAutoReturn)
	{
		queueEvent(new ReturnToBaseEvent(touchAssignAutoReturn));
	}

	private class ReturnToBaseEvent extends Event
	{

		boolean touchAssignAutoReturn;

		public ReturnToBaseEvent(boolean touchAssignAutoReturn)
		{
			this.touchAssignAutoReturn = touchAssignAutoReturn;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Only assigned states can return to base; in any other state the request is logged
			// and dropped.
			if (state.isAssigned())
				returnToBase(touchAssignAutoReturn);
			else
				ignoreEvent();
		}
	}

	private void checkDeviceId() throws IOException, InterruptedException
	{
		String did = new ReadRemoteFile(connection, "/tmp/media/PSS-did", false).run().out;
		// A mismatch throws an Error, not an IOException, so it is not turned into a quiet stop by
		// processEvent.
		if (!did.equals(getDevice().getLongId()))
			throw new Error("DID read from device \"" + did
					+ "\" does not match the expected \"" + getDevice().getLongId()
					+ "\"");
	}

	private void obtainSessionLock() throws InterruptedException, IOException
	{
		// On failure the state is set before terminate so that restoreDisconnectedStatus can show
		// LockFailed. The termination checks in init then stop the remaining steps.
		if (!new HoldSessionLock(connection, uniqueThreadName).obtainLock()) {
			state = State.SessionLockFailed;
			terminate();
		}
	}

	/**
	 * Tells the device which host, user and client IP address it is talking to. The host and user
	 * files are skipped when the value is null.
	 */
	private void writeClientDetails() throws IOException, InterruptedException
	{
		String hostname = Hostname.getHostname();
		if (hostname != null)
			new WriteRemoteFile(connection, "/tmp/PSS-basestation-host",
					hostname.getBytes("UTF-8")).run();

		String username = System.getProperty("user.name");
		if (username != null)
			new WriteRemoteFile(connection, "/tmp/PSS-basestation-user",
					username.getBytes("UTF-8")).run();

		new WriteClientIpAddress(connection, "/tmp/PSS-basestation-ip").run();
	}

	private void openJsonConnection() throws InterruptedException, IOException
	{
		// The new connection is kept only if it opens. Otherwise jsonConnection stays null and
		// every JSON feature is skipped or falls back to file-based handling.
		JsonConnection jsonConnection = new JsonConnection(connection, uniqueThreadName,
				deviceController, true);
		if (jsonConnection.open())
			this.jsonConnection = jsonConnection;
	}

	// --------------------------------------------------
	// upgrade status and capabilities
	// --------------------------------------------------

	private void requestUpgradeStatus() throws IOException
	{
		upgradeStatusEnabled = jsonConnection != null
				&& jsonConnection.upgradeStatusEnable();
		deviceController.setUpgradeStatusEnabled(upgradeStatusEnabled);
	}

	private void requestDeviceCapabilities() throws IOException
	{
		if (jsonConnection == null)
			return;
		jsonConnection.requestDeviceCapabilities();
	}

	private void requestCapsConfiguration() throws IOException
	{
		if (jsonConnection == null)
			return;
		jsonConnection.requestCapsConfiguration();
	}

	/**
	 * Resetting clockSyncComplete makes a new connection wait for a fresh synchronised report.
	 * Without JSON, or if the device declines, clock sync is off and forceDateTime is used
	 * instead.
	 */
	private void requestClockSync() throws IOException
	{
		clockSyncComplete = false;
		clockSyncEnabled = jsonConnection != null && jsonConnection.clockSyncEnable();
	}

	private void requestBoardOptions() throws IOException
	{
		if (jsonConnection != null)
			jsonConnection.requestBoardOptions();
	}

	public void boardOptionsConfigure(BoardOptions boardOptions) throws IOException {
		if (jsonConnection != null)
			jsonConnection.boardOptionsConfigure(boardOptions);
	}

	private void closeJsonConnection()
	{
		if (jsonConnection != null)
			jsonConnection.close();
	}

	/**
	 * Shows UnknownDeviceState until the first poll result arrives.
	 */
	private void requestDeviceStatus()
	{
		deviceController.setStatus(DeviceStatus.Session.UnknownDeviceState);
		scheduleDeviceStatus(DeviceState.Unknown, 0);
	}

	/**
	 * Replaces any pending poll with one that runs after delayMs and compares the state it reads
	 * against lastState.
	 */
	private void scheduleDeviceStatus(final DeviceState lastState, int delayMs)
	{
		if (deviceStatusTimerTask != null)
			deviceStatusTimerTask.cancel();

		deviceStatusTimerTask = new TimerTask() {
			public void run()
			{
				queueEvent(new PollDeviceStatusEvent(lastState));
			}
		};

		timer.schedule(deviceStatusTimerTask, delayMs);
	}

	/**
	 * Reads the device state file and passes any change to deviceStateChanged, then schedules the
	 * next poll with the value just read. If the read throws, no next poll is scheduled and
	 * processEvent stops the session.
	 */
	private class PollDeviceStatusEvent extends Event
	{
		private DeviceState last;

		public PollDeviceStatusEvent(DeviceState last)
		{
			this.last = last;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Null means a read error was ignored. The next poll then compares against null, so
			// whatever state it reads counts as a change.
			DeviceState current = readCurrentState();

			if (current != null && current != last)
				deviceStateChanged(current);

			scheduleDeviceStatus(current, IDLE_POLL_INTERVAL_MS);
		}

		private DeviceState readCurrentState() throws IOException, InterruptedException
		{
			try {
				return currentState();
			} catch (IOException e) {
				if (ignoreReadError()) {
					LOG.warn("Ignored IOException: %s [%s]", e.getMessage(),
							ExceptionUtil.rootCause(e));
					return null;
				} else
					throw e;
			}
		}

		/**
		 * The file holds a single digit that is the ordinal of a DeviceState. For example "3"
		 * gives AtBase and "4" gives InField. A null or empty file, or a character whose value
		 * matches no ordinal, gives Unknown. More than one character throws an Error.
		 */
		private DeviceState currentState() throws IOException, InterruptedException
		{
			String st = new ReadRemoteFile(connection, "/tmp/media/PSS-state-current",
					true).run().out;
			DeviceState current = DeviceState.Unknown;

			if (st != null) {
				if (st.length() > 1)
					throw new Error("Current state read from device \"" + st
							+ "\" is too long");
				else if (st.length() == 1) {
					int val = st.charAt(0) - '0'; // ascii to int
					for (DeviceState state : DeviceState.values()) {
						if (state.ordinal() == val) {
							current = state;
							break;
						}
					}
				}
			}
			return current;
		}

		// While upgrading, a read error is ignored once and the session
		// moves on to the UpgradeDisconnecting state.
		private boolean ignoreReadError()
		{
			// Trace: the first failed read while Upgrading moves the state to UpgradeDisconnecting
			// and returns true; a second failed read no longer matches, so the IOException is
			// rethrown and the session stops.
			if (state == State.Upgrading) {
				LOG.warn("Ignoring status read error in %s state", state);
				state = State.UpgradeDisconnecting;
				return true;
			} else
				return false;
		}
	}

	// --------------------------------------------------
	// Battery/power status
	// --------------------------------------------------

	private void requestBatteryStatus() throws IOException
	{
		// Only turns battery reporting on; the replies arrive through the JSON connection, not
		// through this session.
		if (jsonConnection == null)
			return;
		jsonConnection.batteryStatusEnable();
	}

	// --------------------------------------------------
	// device state
	// --------------------------------------------------

	public void deviceStateChanged(DeviceState deviceState) throws IOException,
			InterruptedException
	{
		LOG.info("Device changed state from " + lastKnownDeviceState.get() + " to "
				+ deviceState);
		// The new state is stored before anything else runs, so the handlers below and readers on
		// other threads see it.
		lastKnownDeviceState.set(deviceState);

		// Each device state is accepted only in the session states listed; any other pairing ends
		// the session through unexpectedDeviceState. ShuttingDown is accepted in every state.
		// InFieldIgnoreReassign reaches the default branch and changes nothing.
		switch (deviceState) {
		case Unknown:
			unexpectedDeviceState(deviceState);
			break;
		case StartingUp:
			if (state == State.Init) {
				// At start-up, an existing state request file means a request written earlier is
				// still pending, so the session waits for the device to finish starting up.
				// Otherwise it offers a reassign or sends the device to base.
				if (new TestRemoteFile(connection, "/tmp/media/PSS-state-request").run().fileExists)
					deviceController.setAwaitingDeviceStartupStatus();
				else
					awaitReassignStatus();
			} else
				unexpectedDeviceState(deviceState);
			break;
		case AtBase:
			if (state == State.Init || state == State.ReturningToBase) {
				atBase();
			} else
				unexpectedDeviceState(deviceState);
			break;
		case InField:
			// A device found already in the field at connection time is offered reassignment or
			// returned; InField counts as arrival only after this session sent the device out from
			// EnteringField.
			if (state == State.Init)
				awaitReassignStatus();
			else if (state == State.EnteringField)
				inField();
			else
				unexpectedDeviceState(deviceState);
			break;
		case Recovery:
			if (state == State.Init)
				recovery();
			else
				unexpectedDeviceState(deviceState);
			break;
		case ShuttingDown:
			shuttingDown();
			break;
		default:
			break;
		}
	}

	private void unexpectedDeviceState(DeviceState deviceState)
	{
		LOG.error("Device unexpectedly changed to " + deviceState + " state"
				+ " with session in " + state + " state");
		terminate();
	}

	public void setReturnedManually(boolean wasReturnedManually)
	{
		returnedManually.set(wasReturnedManually);
	}

	/**
	 * Reassign is tried only when the device should not return automatically and the JSON
	 * connection accepts the status request. The reply comes back as a ReassignStatusChangedEvent;
	 * in every other case the device is simply sent to base.
	 */
	private void awaitReassignStatus() throws IOException, InterruptedException
	{
		if (!logic.deviceLogic().shouldAutoReturn(deviceController.getController())
				&& jsonConnection != null && jsonConnection.reassignRequestStatus())
			state = State.AwaitReassignStatus;
		else
			returnToBase(false);
	}

	/**
	 * The state changes before the request is sent so that the reply event is accepted. The
	 * configuration holds the local basestation random id, the device's random id, a fresh field
	 * trip random id and the local basestation UUID.
	 */
	private void setupReassign() throws IOException
	{
		state = State.AwaitReassignSetup;
		jsonConnection
				.reassignConfigure(new ReassignConfiguration(
						Basestation.LOCAL.getRandomId(), getDevice()
								.getRandomId(), logic.getNewRandomIdForFieldTrip(),
						Basestation.LOCAL.getUuid()));
	}

	/**
	 * A manual return cancels the effect of a reassign that is in progress.
	 */
	public boolean isReassigning()
	{
		return isReassigning.get() && !returnedManually.get();
	}

	public void reassignStatusChanged(ReassignStatus reassignStatus)
	{
		queueEvent(new ReassignStatusChangedEvent(reassignStatus));
	}

	private class ReassignStatusChangedEvent extends Event
	{
		private ReassignStatus reassignStatus;

		public ReassignStatusChangedEvent(ReassignStatus reassignStatus)
		{
			this.reassignStatus = reassignStatus;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			// Either way the device is asked to return to base; reassignment only changes what
			// happens after its downloads.
			if (state == State.AwaitReassignStatus) {
				LOG.info("reassign status: enabled=%s", reassignStatus.isEnabled());
				if (reassignStatus.isEnabled())
					setupReassign();
				else
					returnToBase(false);
			} else
				ignoreEvent();
		}
	}

	public void reassignConfigurationResponseReceived(
			ReassignConfigurationResponse reassignConfigurationResponse)
	{
		queueEvent(new ReassignConfigurationResponseEvent(reassignConfigurationResponse));
	}

	private class ReassignConfigurationResponseEvent extends Event
	{
		private ReassignConfigurationResponse reassignConfigurationResponse;

		public ReassignConfigurationResponseEvent(
				ReassignConfigurationResponse reassignConfigurationResponse)
		{
			this.reassignConfigurationResponse = reassignConfigurationResponse;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state == State.AwaitReassignSetup) {
				LOG.info("reassign configure: " + "success=%s trip=%s",
						reassignConfigurationResponse.isSuccess(),
						reassignConfigurationResponse.getFieldTripMetadata());

				// The device returns to base whether or not setup succeeded. Only a successful
				// setup marks the session as reassigning and reports the field trip metadata the
				// device sent back.
				if (reassignConfigurationResponse.isSuccess()) {
					isReassigning.set(true);
					logic.deviceLogic().deviceReassigned(
							deviceController.getController(),
							reassignConfigurationResponse.getFieldTripMetadata());
				}
				returnToBase(false);
			} else
				ignoreEvent();
		}
	}

	// --------------------------------------------------
	// returning to base
	// --------------------------------------------------

	private void atBase() throws IOException, InterruptedException
	{
		// The assignment is kept only when reassigning and the device was not returned by hand.
		// For example, reassigning=true with returned=false keeps the operator, and any other pair
		// clears it.
		boolean reassigning = isReassigning.get();
		boolean returned = returnedManually.get();

		if (!reassigning || returned) {
			// The try block closes the update batch, so the cleared assignment is saved before the
			// code goes on.
			try (DeviceUpdateBatch b = deviceController.getController()
					.startSynchronousPersistUpdateBatch()) {
				deviceController.getController().setAssignedOperator(null,
						DeviceAssignmentState.UNASSIGNED);
			}
			LOG.info("Cleared assignment [reassigning=%s returned=%s]", reassigning,
					returned);
		}

		if (terminationRequested())
			return;

		// Without clock sync the device clock is stepped from the manager at every arrival at
		// base.
		if (!this.clockSyncEnabled) {
			forceDateTime();
		}

		downloadFiles(false, null);
	}

	// --------------------------------------------------
	// downloading
	// --------------------------------------------------

	private void handleDownloadsComplete(DownloadBatchStatus batchStatus)
			throws InterruptedException, IOException
	{
		DeviceController c = deviceController.getController();
		// A batch with errors leaves the session in CannotDownload until the user cancels, retries
		// or abandons. A clean batch removes known metadata files, processes the new videos and
		// then either re-enters the field for a reassign or waits for an operator.
		if (batchStatus.getHasErrors()) {
			c.addCannotDownloadWarning(batchStatus.createWarning(c));
			deviceController.setStatus(batchStatus.getSessionErrorStatus());
			state = State.CannotDownload;
		} else {
			c.clearCannotDownloadWarning();
			deleteDuplicateMetadataFiles();
			deviceController.setStatus(DeviceStatus.Session.ProcessingCompletedDownloads);
			c.processLatestVideos();
			if (isReassigning())
				jsonReassign();
			else
				awaitAssignment();

			// Runs only after a clean batch, when the device is in AwaitingAssignment, or in
			// CheckingDateTime or further on for a reassign.
			c.evaluateAutoUpgradeStatus(false);
		}
	}

	private void deleteDuplicateMetadataFiles() throws IOException, InterruptedException
	{
		if (duplicateMetadataFiles == null || duplicateMetadataFiles.isEmpty())
			return;

		deviceController.setStatus(DeviceStatus.Session.RemovingDuplicateMetadataFiles);

		// Removes the files in groups of at most 10 per remote command. For example, 23 files take
		// three commands of 10, 10 and 3, with i advancing inside the inner loop.
		for (int i = 0; i < duplicateMetadataFiles.size();) {
			int count = Math.min(duplicateMetadataFiles.size() - i, 10);
			List<String> paths = new ArrayList<>(count);
			for (int j = 0; j < count; j++)
				paths.add(duplicateMetadataFiles.get(i++).name);

			String fileList = StringUtil.spList(paths);

			LOG.info("Delete remote files for recognised metadata: %s", fileList);
			new RemoveRemoteFile(connection, fileList).run();
		}

		duplicateMetadataFiles = null;
	}

	/**
	 * Clears any reassign setup on the device, shows that the device is ready for an operator and
	 * runs deferred events, such as an assignment that arrived during downloads.
	 */
	private void awaitAssignment() throws InterruptedException, IOException
	{
		if (jsonConnection != null)
			jsonConnection.reassignClear();
		deviceController.setAwaitingOperatorAssignmentStatus();
		state = State.AwaitingAssignment;
		isReassigning.set(false);

		processDeferredEvents();
	}

	/**
	 * The reassign path skips writing the operator, since the device keeps its assignment, and
	 * goes straight to time zone and clock before entering the field.
	 */
	private void jsonReassign() throws IOException, InterruptedException
	{
		deviceController.setReassigningStatus();
		writeTimeZone();
		checkDateTime();
	}

	private void inField() throws IOException, InterruptedException
	{
		// Without clock sync the drift file is removed once the device is in the field.
		if (!this.clockSyncEnabled) {
			new RemoveRemoteFile(connection, "/tmp/media/ntp.drift", true).run();
		}

		deviceController.setReturnedManually(false);

		deviceController.setReadyForUseStatus();

		// AwaitingDisconnect is an expected-disconnect state, so the device leaving the base is
		// logged quietly and stopped keeps lastKnownDeviceState as InField.
		state = State.AwaitingDisconnect;

		scheduleRandomReturnToBase();

		processDeferredEvents();
	}

	private void scheduleRandomReturnToBase()
	{
		if (randomReturnTime != null) {
			LOG.info("Scheduling RandomReturn for %s in %sms (about %s)",
					deviceController.getDevice(), randomReturnTime, new Date(
							System.currentTimeMillis() + randomReturnTime));

			if (randomReturnTimerTask != null)
				randomReturnTimerTask.cancel();

			// Runs on the timer thread and calls returnDevice directly instead of queueing an
			// event. The termination check keeps a session that has already stopped from sending
			// its device home.
			randomReturnTimerTask = new TimerTask() {
				public void run()
				{
					// ensure the session has not been terminated before auto return
					if (!terminationRequested()) {
						LOG.info("Randomly bringing home device %s",
								deviceController.getController());
						logic.deviceLogic().returnDevice(
								deviceController.getController(), false,
								AuditSession.SYSTEM, null);
					}
				}
			};

			timer.schedule(randomReturnTimerTask, randomReturnTime);
		}

	}

	/**
	 * Only writes the request. The move to atBase happens when a later poll reads AtBase while the
	 * session is in ReturningToBase.
	 */
	private void returnToBase(boolean touchAssignAutoReturn) throws IOException,
			InterruptedException
	{
		writeStateRequest(DeviceState.AtBase, null);

		if (touchAssignAutoReturn)
			deviceController.getController().auditTouchAssignAutoReturn();

		state = State.ReturningToBase;
	}

	/**
	 * Recovery is an idle state, so upgrades can be requested from here.
	 */
	private void recovery() throws InterruptedException, IOException
	{
		deviceController.setStatus(DeviceStatus.Session.Recovery);
		state = State.Recovery;

		processDeferredEvents();
	}

	private void shuttingDown()
	{
		deviceController.setStatus(DeviceStatus.Session.DeviceShuttingDown);
		terminate();
	}

	/**
	 * Writes the target state's ordinal, plus an optional field trip id as eight hex digits. For
	 * example InField with id 255 writes "4 0x000000ff", and a negative id such as -1 is written
	 * as 0xffffffff. Only AtBase and InField are allowed.
	 */
	private void writeStateRequest(DeviceState state, final Integer fieldTripIdentifier)
			throws IOException, InterruptedException
	{
		if (LOG.doInfo()) {
			String fid = (fieldTripIdentifier == null ? "null" : String.format(
					"%s/0x%08x", fieldTripIdentifier, fieldTripIdentifier));
			LOG.info("Write state request: %s, fieldTripId=%s", state, fid);
		}

		switch (state) {
		case AtBase:
			deviceController.setStatus(DeviceStatus.Session.RequestAtBaseState);
			break;
		case InField:
			// Only the InField request passes true to setStatus.
			deviceController.setStatus(DeviceStatus.Session.RequestInFieldState, true);
			break;
		default:
			throw new IllegalArgumentException("Invalid state request: " + state);
		}

		final DeviceState finalState = state;
		byte[] asciiBytes = IoUtil.getAsciiBytes(new IoUtil.Printable() {
			public void print(PrintWriter pw)
			{
				pw.print(finalState.ordinal());

				if (fieldTripIdentifier != null)
					pw.print(String.format(" 0x%08x", fieldTripIdentifier));
			}
		});

		new WriteRemoteFile(connection, "/tmp/media/PSS-state-request", asciiBytes).run();
	}

	private DeviceFieldTrip startFieldTrip()
	{
		// Uses pendingAssignment, so it must be called before enterFieldClockSynchronised sets
		// that field to null.
		return logic.addDeviceFieldTrip(getDevice(), pendingAssignment);
	}

	private void downloadFiles(boolean cancelAll, AuditSession cancelAuditSession)
			throws IOException, InterruptedException
	{
		// Trace: the first attempt either succeeds or adds a comms warning; after a failure the
		// next pass sees the warning and returns in CannotDownload. So a failure leads to
		// CannotDownload after one try, and a warning already present on entry skips the attempt.
		for (boolean foundDownloads = false; !foundDownloads
				&& !terminationRequested();) {

			if (deviceController.getController().hasCannotDownloadWarning()) {
				state = State.CannotDownload;
				return;
			}

			deviceController.setStatus(DeviceStatus.Session.FindingFiles);

			try {
				addDownloads(cancelAll);
				foundDownloads = true;
			} catch (Throwable t) {
				LOG.error(t, "Error fetching download list");

				deviceController.getController().addCannotDownloadWarning(
						new DeviceDownloadCommsWarning(DeviceShim
								.createFromController(deviceController.getController()),
								false));

				deviceController.setStatus(DeviceStatus.Session.FindingFilesError);
			}
		}

		// Cancelling is done after the whole new batch has been built, so every listed file is
		// covered. runDownloads then starts the batch, with any cancelled downloads.
		if (cancelAll && downloadBatch != null)
			downloadBatch.cancelAllDownloads(cancelAuditSession);

		runDownloads();

	}

	private void addDownloads(boolean skipLogFiles) throws InterruptedException,
			IOException
	{
		DeviceType deviceType = deviceController.getDeviceType();
		// The device type is read outside the lock. The termination check inside the lock keeps a
		// new batch from being created after terminate has abandoned the old one.
		synchronized (addDownloadsLock) {
			if (terminationRequested())
				return;

			addDownloadsLocked(deviceType, skipLogFiles);
		}
	}

	private void addDownloadsLocked(DeviceType deviceType, boolean skipLogFiles)
			throws InterruptedException, IOException
	{
		// An earlier batch is abandoned with cause Old and waited for, so two batches never fetch
		// from the device at once.
		if (downloadBatch != null) {
			downloadBatch.abandonAll(DownloadStatus.AbandonCause.Old);
			downloadBatch.waitUntilComplete();
		}

		SettingsController settings = logic.getSettings();

		DownloadProtocol protocol = settings.getDownloadProtocol();

		Progress totalProgress = new Progress();

		downloadBatch = new DownloadBatch(deviceController.getController(),
				logic.getDownloadManager(), this);

		// The bandwidth cap depends on both the device type and the download protocol set in
		// settings.
		long maxDownloadBandwidth_bps = deviceType.getMaxDownloadBandwidth(protocol);

		downloadBatch.setup(maxDownloadBandwidth_bps,
				deviceController.getBandwidthManager());

		addDownloadsForMetadataFiles(protocol, totalProgress);

		// Log files are added only when skipLogFiles is false. The value comes from downloadFiles'
		// cancelAll argument.
		if (!skipLogFiles)
			addDownloadsForLogFiles(protocol, totalProgress);

		addDownloadsForDebugDumpFiles(protocol, totalProgress);

		addDownloadsForVideoFiles(protocol, totalProgress);
	}

	private void addDownloadsForMetadataFiles(
			DownloadProtocol protocol,
			Progress totalProgress) throws IOException
	{
		if (terminationRequested())
			return;

		// Lists every field trip metadata file. Those whose trip the manager already knows are
		// kept back for deletion, and all the rest are downloaded.
		List<FileInfo> files = new ListRemoteFiles(connection, "/tmp/media/PSS-fieldtrip-*")
				.run().files;

		if (files.isEmpty())
			return;

		Map<DeviceFieldTripMetadataKey, FileInfo> tripFiles = new HashMap<>(files.size());

		for (FileInfo f : files) {
			Matcher matcher = FIELDTRIP_METADATA_FILE_IDS_PATTERN.matcher(f.name);

			// A file whose name does not match is left out of the map but stays in files, so it is
			// still downloaded by the last loop.
			if (!matcher.matches()) {
				LOG.error("Unexpected field trip metadata file name: %s", f.name);
				continue;
			}

			// Parsed as long and then cast, so ids above 0x7fffffff come back negative. For
			// example "ffffffff" gives -1, which matches the signed random ids that writeMetadata
			// formats with %08x.
			int basestationIdentifier = (int) Long.parseLong(matcher.group(1), 16);
			int fieldTripIdentifier = (int) Long.parseLong(matcher.group(2), 16);

			DeviceFieldTripMetadataKey trip = new DeviceFieldTripMetadataKey(
					basestationIdentifier, fieldTripIdentifier);

			tripFiles.put(trip, f);
		}

		List<DeviceFieldTripMetadataKey> matchingTrips = logic
				.findMatchingDeviceFieldTripMetadataKeys(tripFiles.keySet());

		duplicateMetadataFiles = new ArrayList<>(files.size());

		for (DeviceFieldTripMetadataKey key : matchingTrips) {
			FileInfo matchingFile = tripFiles.get(key);
			LOG.info("Skipping download for recognised field trip: %s", matchingFile.name);
			duplicateMetadataFiles.add(matchingFile);
			files.remove(matchingFile);
		}

		for (FileInfo f : files)
			downloadBatch.addDownload(createDownload(protocol, totalProgress, f, f));
	}

	private void addDownloadsForLogFiles(DownloadProtocol protocol, Progress totalProgress)
			throws InterruptedException, IOException
	{
		if (terminationRequested())
			return;

		List<FileInfo> logs = new ListRemoteFiles(connection,
				"/tmp/media/PSS-event-log*").run().files;

		if (!logs.isEmpty()) {
			// The code takes element 0 of the sorted list as the newest log and the last element's
			// suffix as the highest in use. For example, with the active log and .1 and .2
			// present, the active log is moved to ".3".
			Collections.sort(logs, FileInfo.SUFFIX_NUMBER_COMPARATOR);

			FileInfo latest = logs.get(0);

			if (latest.name.equals("/tmp/media/PSS-event-log")) {
				// Move the active log file to a free-number name

				String suffix = "."
						+ (logs.get(logs.size() - 1).parseSuffixNumber(0).intValue() + 1);
				String newName = "/tmp/media/PSS-event-log" + suffix;

				new MoveFile(connection, "/tmp/media/PSS-event-log", newName).run();

				// Test for moved log file

				logs.remove(0);

				List<FileInfo> movedFileList = new ListRemoteFiles(connection, newName)
						.run().files;

				// The move is confirmed by listing the new name, since a missing or renamed file
				// would otherwise be downloaded under the wrong name or not at all.
				if (movedFileList.size() != 1)
					throw new IOException("Failed to find moved file: " + newName);

				FileInfo movedFile = movedFileList.get(0);
				if (!movedFile.name.equals(newName))
					throw new IOException("Unexpected name after moving file: expected "
							+ newName + ", got " + movedFile.name);

				logs.add(movedFile);
			}

			// The moved file replaces the active log in the list, so the live name itself is never
			// downloaded.
			for (FileInfo f : logs)
				downloadBatch.addDownload(createDownload(protocol, totalProgress, f, f));
		}
	}

	private void addDownloadsForDebugDumpFiles(
			DownloadProtocol protocol,
			Progress totalProgress) throws IOException
	{
		if (terminationRequested())
			return;

		for (FileInfo f : new ListRemoteFiles(connection, "/tmp/media/PSS-debug-state-[0-9]*")
				.run().files)
			downloadBatch.addDownload(createDownload(protocol, totalProgress, f, f));
	}

	private void addDownloadsForVideoFiles(DownloadProtocol protocol, Progress totalProgress)
			throws IOException
	{
		List<DownloadImpl> videoDownloads = new ArrayList<>();
		String videoPath = "/tmp/media/video";
		boolean moreFound = false;

		// Walks a chain of nested directories: video, then video/more, video/more/more and so on,
		// for as long as the current level contains an entry named "more".
		do {

			if (moreFound) {
				videoPath += "/more";
				moreFound = false;
			}

			if (terminationRequested())
				return;

			FileInfo templateFile = new ListRemoteFiles(connection, videoPath
					+ "/template.pss").run().uniqueFile();

			if (terminationRequested())
				return;

			List<FileInfo> videoFiles = new ListRemoteFiles(connection, videoPath + "/*")
					.run().files;

			for (FileInfo f : videoFiles) {
				// Removes the directory and its slash to get the bare name; for example
				// "/tmp/media/video/more/a.mp4" at the second level gives "a.mp4".
				String fileName = f.name.substring(videoPath.length() + 1);

				if (fileName.equals("template.pss"))
					continue;

				// For a fake video name, the download fetches the template file when one exists,
				// while the record keeps the listed file's name.
				if (PssFileType.fromFileName(fileName).isVideoFile())
					videoDownloads.add(createDownload(
							protocol,
							totalProgress,
							f,
							Device.isPssVideoFakeFileName(fileName)
									&& templateFile != null ? templateFile
									: f));
				else if (fileName.equals("more"))
					moreFound = true;
				else if (Device.isPssIndexFileName(fileName))
					continue;
				else
					LOG.info("Ignoring file with unexpected file name [" + f.name + "]");
			}
		} while (moreFound);

		// Downloads from all levels are added only at the end, so a termination partway through
		// adds no video downloads.
		for (DownloadImpl download : videoDownloads)
			downloadBatch.addDownload(download);
	}

	/**
	 * f supplies the recorded name and modification time; download supplies the path that is
	 * fetched and the size. They differ only for fake video files fetched from the template.
	 */
	private DownloadImpl createDownload(
			DownloadProtocol protocol,
			Progress totalProgress,
			FileInfo f,
			FileInfo download)
	{
		NetworkDownloadFileFetchInitiator fetchInitiator = NetworkDownloadFileFetchInitiator
				.create(connectionData, protocol, connection, logic, getDevice(),
						f.name, download.name);

		return new DownloadImpl(logic, deviceController.getController(), true, null,
				null, f.name, null, download.size, f.getLastModifiedTime(),
				totalProgress, this, this, fetchInitiator, null, downloadBatch, null,
				null, null, false, null, false, null);
	}

	private void runDownloads()
	{
		if (terminationRequested())
			return;

		// Set before the batch starts, so the batch events that follow are not ignored.
		state = State.Downloading;
		downloadBatch.start(false, false);
	}

	/**
	 * Runs on a download thread. The deletion is queued so the remote command goes through the
	 * session thread, and it is ignored once the session is no longer downloading.
	 */
	@Override
	public void deleteDownloadedFile(DownloadImpl download)
	{
		queueEvent(new DownloadDeletionEvent(
				(NetworkDownloadFileFetchInitiator) download.getFetchInitiator()));
	}

	private class DownloadDeletionEvent extends Event
	{
		private final NetworkDownloadFileFetchInitiator download;

		public DownloadDeletionEvent(NetworkDownloadFileFetchInitiator download)
		{
			this.download = download;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.Downloading) {
				ignoreEvent();
				return;
			}

			String path = download.getPath();
			LOG.info("Delete remote file: %s", path);
			new RemoveRemoteFile(connection, path).run();
		}
	}

	/**
	 * Queued so the session can check, on its own thread, whether the download stopped because the
	 * connection failed.
	 */
	@Override
	public void downloadTerminated(DownloadImpl download)
	{
		queueEvent(new DownloadStoppedEvent(download));
	}

	private class DownloadStoppedEvent extends Event
	{
		private final DownloadImpl download;

		public DownloadStoppedEvent(DownloadImpl download)
		{
			this.download = download;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.Downloading) {
				ignoreEvent();
				return;
			}

			// If connection for a download fails, terminate the session.

			if (download.isConnectionFailed()) {
				LOG.error(
						"Download connection failed - assume connection lost: %s",
						connection);
				terminate();
			}
		}
	}

	/**
	 * Called on every change of the batch state, not only at the end, so the event checks
	 * isFinished before doing anything.
	 */
	@Override
	public void batchStateChanged()
	{
		queueEvent(new DownloadsCompleteEvent());
	}

	private class DownloadsCompleteEvent extends Event
	{
		public DownloadsCompleteEvent()
		{
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.Downloading) {
				ignoreEvent();
				return;
			}

			if (downloadBatch != null && downloadBatch.isFinished()) {
				DownloadBatchStatus status = downloadBatch.getDownloadBatchStatus();
				// Cleared before handling, so disconnect and terminate no longer touch a batch
				// that is already finished.
				downloadBatch = null;
				handleDownloadsComplete(status);
			}
		}
	}

	// --------------------------------------------------
	// enter field
	// --------------------------------------------------

	private void enterField(PendingOperatorAssignment assignment) throws IOException,
			InterruptedException
	{
		// Touch assign feedback is best effort: a failure is logged and entering the field goes
		// on.
		try {
			if (jsonConnection != null && assignment.assignmentState.isTouchAssign())
				jsonConnection.touchAssignEnable(new TouchAssignEnable(true, true));
		} catch (IOException e) {
			LOG.error(e, "Could not activate touch assign feedback.");
		}

		// Kept for startFieldTrip, which runs only after the clock check, and that may finish in a
		// later event.
		pendingAssignment = assignment;

		writeOperator(assignment.operator);

		writeTimeZone();

		checkDateTime();
	}

	/**
	 * Last step before the state request: a normal assignment starts a new field trip, writes its
	 * codec settings and metadata, and only then writes the InField request carrying the trip id.
	 * A reassign sends the request without an id.
	 */
	private void enterFieldClockSynchronised() throws IOException, InterruptedException
	{
		if (!isReassigning.get()) {
			DeviceFieldTrip deviceFieldTrip = startFieldTrip();
			writeCodecSettings(pendingAssignment.deviceProfile, deviceFieldTrip, pendingAssignment.wifiProfile);
			writeMetadata(deviceFieldTrip);
			writeStateRequest(DeviceState.InField, deviceFieldTrip.getRandomId());
		} else {
			writeStateRequest(DeviceState.InField, null);
		}

		// Cleared before the state changes, so it is released whichever path was taken.
		pendingAssignment = null;

		state = State.EnteringField;

		processDeferredEvents();
	}

	private void writeCodecSettings(final DeviceProfile recorderProfile, DeviceFieldTrip deviceFieldTrip, final WifiProfile wifiProfile) throws IOException,
			InterruptedException
	{
		deviceController.setStatus(DeviceStatus.Session.SendingCodecSettings);

		final Pss2DeviceCapabilities caps = (Pss2DeviceCapabilities) deviceController
				.getController().getCapabilities();

		// One settings file is written for each input the device type reports for these
		// capabilities.
		DeviceInput[] deviceInputs = caps.getDeviceType().getInputs(caps);

		final DeviceCdto device = DeviceConfigUtil.deviceToConfig(getDevice());

		PssUserOrGroup operator = deviceFieldTrip.getAssignedOperator();
		final DeviceOperatorAdto operatorAdto = operator == null ? null
				: new DeviceOperatorAdto(operator.getUsername(), operator.getDisplayName());

		// The timecode track is built from the settings template filled in with this device, the
		// operator name and the capabilities, all in the PSS2 dialect.
		String timecodeTrackConfig = TimecodeTrackWriter.buildTimecodeTrack(logic
				.getSettings().getTimecodeTrackConfig().withParameters(
						device,
						operatorAdto == null ? null : operatorAdto.name,
						BurninTextFormatDialect.PSS2, caps), device, operatorAdto,
				BurninTextFormatDialect.PSS2, caps);

		DeviceProfileConfiguration parsedConfiguration = recorderProfile
				.getParsedConfiguration();

		// Falls back to the default VB configuration when the profile has none.
		VBDeviceProfileConfiguration vbProfile = parsedConfiguration.vb != null ? parsedConfiguration.vb
				: VBDeviceProfileConfiguration.getDefault();

		// Supplies the values the codec settings encoder reads. Methods that return null or false
		// give this path no value or a fixed answer; the rest read the current device, settings
		// and profiles each time they are called.
		final ConfigApi.ConfigurationProvider config = new ConfigApi.ConfigurationProvider() {
			/** The beacons of the beacon groups with the given ids, as the device takes them. */
			public List<BeaconAdto> getBeacons(List<Long> beaconIds)
			{
				List<BeaconAdto> beacons = new ArrayList<>();
				if (beaconIds == null || beaconIds.isEmpty())
					return beacons;
				BeaconLogic beaconLogic = logic.dependencyResolver().getInstanceOf(BeaconLogic.class);
				for (BeaconGroup group : beaconLogic.getAllBeaconGroups()) {
					// Groups are matched by id against all groups, and each matching group's JSON
					// is parsed fresh; beacons from several groups are all added to one list.
					if (!beaconIds.contains(group.getId()))
						continue;
					for (Beacon b : BeaconJsonParser.parse(group.getBeaconsJson())) {
						BeaconAdto adto = new BeaconAdto();
						adto.name = b.name;
						adto.address = b.address;
						adto.nrz = b.nrz;
						adto.nrz_min_rssi = b.minRssiDbm;
						beacons.add(adto);
					}
				}
				return beacons;
			}

			public Boolean wifiProfileDefault()
			{
				return null;
			}

			public DeviceProfileCdto deviceProfile()
			{
				return DeviceConfigUtil.deviceProfileToConfig(recorderProfile);
			}

			public Boolean deviceProfileDefault()
			{
				return null;
			}

			public PssHardwareCdto getHardware()
			{
				return null;
			}

			public PssFirmwareCdto getFirmware()
			{
				return null;
			}

			public JsonObject getConfigMetadata()
			{
				return null;
			}

			public GlobalDeviceProfile globalDeviceProfile()
			{
				return logic.deviceLogic().getGlobalProfile(
						deviceController.getController());
			}

			public DeviceCapabilities deviceCaps()
			{
				return caps;
			}

			public DeviceCdto getDevice()
			{
				return DeviceConfigUtil.deviceToConfig(deviceController.getController()
						.getDevice());
			}

			public CompanionAppDeviceInfo getCompanionAppServerSettings(String operatorName)
			{
				return null;
			}

			public List<WifiNetworkWithStaticIpCdto> userNetworks()
			{
				return null;
			}

			public String localBasestationUuid()
			{
				return Basestation.LOCAL.getUuid();
			}

			public ApiKeyCdto getCurrentDeviceApiKey()
			{
				return DeviceConfigUtil.apiKeyToConfig(deviceController.getController()
						.getApiKey());
			}

			public boolean isServiceRequired()
			{
				return deviceController.getController().isServiceRequired();
			}

			public boolean useHardBurnin()
			{
				return logic.getInitSettings().useHardBurnin();
			}

			public boolean hasCompanionApp()
			{
				return PssOptionalFeature.hasCompanionApp();
			}

			public boolean companionAppShowIframesOnly()
			{
				return logic.getInitSettings().getCompanionAppShowIframesOnly();
			}

			public Instant getUserAffinityStartTime()
			{
				return deviceController.getController().getUserAffinityStartTime();
			}

			// Compares usernames without regard to case, and is false when either side is null.
			public boolean hasAffinityWithUser(final DeviceOperatorCdto operator)
			{
				final PssUserOrGroup userAffinity = deviceController.getController()
						.getUserAffinity();
				return userAffinity != null
						&& operator != null
						&& StringUtil.areEqualIgnoringCase(userAffinity.getUsername(),
								operator.username);
			}

			@Override
			public boolean useSsidApostropheSubstitution()
			{
				return false;
			}

			@Override
			public WifiProfileCdto wifiProfile()
			{
				return DeviceConfigUtil.wifiProfileToConfig(wifiProfile);
			}

			@Override
			public StaticIpAddressConfigCdto staticIpConfig()
			{
				return null;
			}

			@Override
			public String getApplicationVersionLabel()
			{
				return Version.getApplicationVersionLabel();
			}

			@Override
			public String getTimecodeTrackConfig()
			{
				return MetadataGsonBuilder.createSimpleGson().toJson(
						logic.getSettings().getTimecodeTrackConfigAdto());
			}

			@Override
			public byte[] getEstateBleKey()
			{
				return null;
			}
		};

		Map<String, byte[]> writtenFiles = new HashMap<>();

		for (DeviceInput input : deviceInputs) {
			byte[] asciiBytes = Pss2CodecSettingsWriter.encodeAscii(config, caps, input,
					vbProfile, parsedConfiguration.settingsOverrides,
					deviceFieldTrip.getAutoReassign(),
					jsonConnection != null && jsonConnection.checkReassign(),
					timecodeTrackConfig);

			// The primary input writes the base name; any other input adds its input id, for
			// example "-2" for input 2. The assert checks that no two inputs map to the same file.
			String fileName = ("/tmp/media/PSS-codec-settings");
			if (!input.isPrimary())
				fileName += ("-" + input.getInputId());

			assert !writtenFiles.containsKey(fileName);

			writtenFiles.put(fileName, asciiBytes);

			new WriteRemoteFile(connection, fileName, asciiBytes).run();
		}

		// Reads every file back and compares it byte for byte. Any missing file, length mismatch
		// or differing byte throws an IOException, which stops the session before the InField
		// request is written.
		for (String fileName : writtenFiles.keySet()) {
			byte[] writtenBytes = writtenFiles.get(fileName);
			String read = new ReadRemoteFile(connection, fileName, false).run().out;

			if (read == null) {
				LOG.error("WriteCodecSettings(%s) - cannot find written file.", fileName);
				throw new IOException("Written codec settings could not be read back");
			}

			// getBytes uses the platform default charset.
			byte[] readBytes = read.getBytes();
			if (readBytes.length != writtenBytes.length) {
				LOG.error(
						"WriteCodecSettings(%s) - written bytes(%s) != read bytes (%s)",
						fileName, writtenBytes.length, readBytes.length);
				throw new IOException(
						"Written codec settings length != read back codec settings length");
			}

			for (int b = 0; b < readBytes.length; b++) {
				if (readBytes[b] != writtenBytes[b]) {
					LOG.error(
							"WriteCodecSettings(%s) - written bytes != read bytes at index %s:\n\tWritten bytes='%s'\n\tRead bytes='%s'",
							fileName, b, new String(writtenBytes), new String(readBytes));
					throw new IOException(
							"Written codec settings != read back codec settings");
				}
			}
		}
	}

	private void writeMetadata(DeviceFieldTrip trip) throws IOException,
			InterruptedException
	{
		// For example, basestation id 0x1a and trip id 0x2b give
		// "/tmp/media/PSS-fieldtrip-0000001a-0000002b", a name FIELDTRIP_METADATA_FILE_IDS_PATTERN
		// matches when the file is listed later at base.
		String fileName = String.format("%s%08x-%08x", "/tmp/media/PSS-fieldtrip-",
				Basestation.LOCAL.getRandomId(), trip.getRandomId());

		String json = MetadataGsonBuilder.createSimpleGson().toJson(
				new DeviceFieldTripMetadata(trip, new MetadataBuilder()));

		byte[] contents = StringUtil.toUtf8(json);

		new WriteRemoteFile(connection, fileName, contents).run();
	}

	private void writeOperator(PssUserOrGroup operator) throws IOException,
			InterruptedException
	{
		deviceController.setStatus(DeviceStatus.Session.SendingAssignedOperator);
		// The file holds operator.toString() encoded as UTF-8.
		new WriteRemoteFile(connection, "/tmp/media/PSS-operator", operator.toString()
				.getBytes("UTF-8")).run();
	}

	private void writeShortId(String newShortId) throws IOException, InterruptedException
	{
		deviceController.setStatus(DeviceStatus.Session.SendingShortId);
		new WriteRemoteFile(connection, "/tmp/media/PSS-shortid", newShortId
				.getBytes("UTF-8")).run();
	}

	/**
	 * Stores the SD card ids read from the device in the controller; this step does not use JSON.
	 */
	private void readSdCardIds() throws IOException
	{
		deviceController.setStatus(DeviceStatus.Session.ReadingSdCardIds);
		List<SdCardId> ids = new ReadSdCardIds(connection).run().getIds();
		deviceController.getController().setStorageInfo(ids);
	}

	private void writeTimeZone() throws IOException, InterruptedException
	{
		deviceController.setStatus(DeviceStatus.Session.SendingTimeZone);

		// The offset is the current UTC offset in milliseconds as a decimal string; for example a
		// zone one hour ahead of UTC gives "3600000".
		String timezone = Integer.toString(TimeZoneUtil.getCurrentUTCOffsetMillisUncached());

		// A reassign sends the offset over JSON; a normal field entry writes it to a file instead.
		if (isReassigning.get())
			jsonConnection.reassignUpdateTimeZone(timezone);
		else
			new WriteRemoteFile(connection, "/tmp/media/PSS-timezone-offset", timezone
					.getBytes("UTF-8")).run();
	}

	// --------------------------------------------------
	// firmware upgrade
	// --------------------------------------------------

	public void requestDeviceUpgrade(AlbenexDeviceImageFile upgradeImage)
	{
		// Queued, so the request is checked against the session state on the session thread.
		queueEvent(new UpgradeEvent(upgradeImage));
	}

	private class UpgradeEvent extends Event
	{
		private final AlbenexDeviceImageFile image;

		public UpgradeEvent(AlbenexDeviceImageFile albenexDeviceImageFile)
		{
			this.image = albenexDeviceImageFile;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Failures are reported to the controller. An IOException is also rethrown so
			// processEvent stops the session, while an upgrade error leaves the session running.
			if (state.isIdle()) {
				try {
					upgrade(image);
				} catch (DeviceUpgradeError.DeviceUpgradeException e) {
					deviceController.upgradeFailed(e.error);
				} catch (IOException e) {
					deviceController.upgradeFailed(DeviceUpgradeError.DeviceIOError);
					throw e;
				}
			} else {
				ignoreEvent();
				deviceController.upgradeFailed(DeviceUpgradeError.DeviceNotReady);
			}
		}
	}

	private void upgrade(AlbenexDeviceImageFile image) throws IOException,
			DeviceUpgradeError.DeviceUpgradeException, InterruptedException
	{
		ImageType type;

		// With upgrade status, the device's own report decides which image type it is waiting for.
		// Without it, the fast upgrade mechanism is required and a recovery image is preferred
		// over a legacy one.
		if (upgradeStatusEnabled) {
			UpgradeStatus status = deviceController.getUpgradeStatus();
			if (status == null) {
				LOG.error("Upgrade status unknown");
				throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceNotReady);
			}
			type = status.getImageType(image);
			if (type == null) {
				LOG.error("Upgrade not awaiting supplied image: " + status);
				throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceNotReady);
			}
		} else {
			// upgrade status not available from the device
			if (!deviceController.isFastUpgradeSupported()) {
				LOG.error("original slow upgrade mechanism no longer supported");
				throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceTooOld);
			}
			if (image.hasImage(ImageType.recovery))
				type = ImageType.recovery;
			else if (image.hasImage(ImageType.legacy))
				type = ImageType.legacy;
			else {
				LOG.error("No suitable upgrade image available for sending to device running legacy firmware");
				throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceTooOld);
			}
		}

		writeUpgradeImage(image, type);
	}

	private void writeUpgradeImage(AlbenexDeviceImageFile image, ImageType type)
			throws IOException, DeviceUpgradeError.DeviceUpgradeException, InterruptedException
	{
		LOG.info("Upgrade image selected, type " + type);

		// Refuses to send the same image of the same type twice in a row and reports this as
		// BootFailed.
		if (deviceController.getUpgradeLastWrittenImageMatches(image, type)) {
			LOG.error("Not writing same image twice in a row. New image boot failed?");
			throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.BootFailed);
		}

		String path = deviceController.getUpgradePath(type);
		if (path == null) {
			LOG.error("Unknown upgrade image location. Unknown device type?");
			throw new DeviceUpgradeError.DeviceUpgradeException(DeviceUpgradeError.DeviceUnsupported);
		}

		deviceController.setSendingImageStatus(new DeviceStatus.DeviceImageDescription(type, image
				.getVersion()));

		// The image is read through a locked file store slice and streamed to the device path; the
		// try block closes the slice. Image lookup and read failures become IOExceptions.
		try (LockedFileStoreFileSlice imageReadable = logic.deviceLogic().imageAccess()
				.read(image.getData(type))) {
			new WriteRemoteFile(connection, path, imageReadable).run();
		} catch (DeviceImageAccessLogic.ImageNotFoundException | DeviceImageAccessLogic.CannotReadImageException e) {
			throw new IOException("Error reading image", e);
		}

		LOG.info("Upgrade image uploaded, type " + type);

		UpgradeImageWritten written = deviceController.upgradeImageWritten(type, path);

		// With upgrade status the device is told over JSON and the session waits in Upgrading for
		// status events. Without it the session expects a reboot and ends itself in
		// UpgradeRestart, an expected-disconnect state.
		if (upgradeStatusEnabled) {
			jsonConnection.upgradeImageWritten(written);
			deviceController.setStatus(DeviceStatus.Session.UpgradeImageSent);
			state = State.Upgrading;
		} else {
			LOG.info("Assuming device will reboot");
			deviceController.upgradeRebootPending();
			state = State.UpgradeRestart;
			terminate();
		}
	}

	/**
	 * Called for each upgrade status the device sends; handling waits for the session thread.
	 */
	@Override
	public void upgradeStatusEvent(UpgradeStatus upgradeStatus)
	{
		queueEvent(new UpgradeStatusEvent(upgradeStatus));
	}

	private class UpgradeStatusEvent extends Event
	{
		private final UpgradeStatus status;

		public UpgradeStatusEvent(UpgradeStatus status)
		{
			this.status = status;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Status that arrives during init is deferred and replayed by the
			// processDeferredEvents call at the end of init.
			if (state == State.Init) {
				deferEvent(this);
				return;
			}

			if (status.isInteresting())
				deviceController.setUpgradeStatus(new DeviceStatus.UpgradeStatus(toAgentUpgradeState(status
						.getState()), status.getPercent()));

			if (status.isBadImage())
				deviceController.upgradeFailed(DeviceUpgradeError.BadImageRemote);

			// A restarting device ends the session in UpgradeRestart, so the disconnect is
			// expected and the status shows NewFirmwareBoot.
			if (status.isRestarting()) {
				LOG.info("Device rebooting");
				deviceController.upgradeRebootPending();
				state = State.UpgradeRestart;
				terminate();
				return;
			}

			// If the controller still holds an upgrade image and this status asks for one of its
			// types, the next part is written now; this is how an upgrade made of several images
			// goes on.
			AlbenexDeviceImageFile upgradeImage = deviceController.getUpgradeImage();

			if (upgradeImage != null) {
				try {
					ImageType type = status.getImageType(upgradeImage);
					if (type != null) {
						writeUpgradeImage(upgradeImage, type);
						return;
					}
				} catch (DeviceUpgradeError.DeviceUpgradeException e) {
					deviceController.upgradeFailed(e.error);
					return;
				} catch (IOException e) {
					deviceController.upgradeFailed(DeviceUpgradeError.DeviceIOError);
					throw e;
				}
			}

			// A terminal status ends an upgrade, and the session returns to the idle state that
			// matches the last reported device state: Recovery or AwaitingAssignment.
			if (state == State.Upgrading && status.isTerminal()) {
				if (lastKnownDeviceState.get() == DeviceState.Recovery)
					recovery();
				else
					awaitAssignment();
			}
		}
	}

	/**
	 * Enters the field at once when the clock is already good. Otherwise the session waits in
	 * CheckingDateTime for a clock sync event or the timeout, and runs deferred events meanwhile.
	 */
	private void checkDateTime() throws IOException, InterruptedException
	{
		deviceController.setStatus(DeviceStatus.Session.SynchronisingClock);
		if (isClockSynchronised())
			enterFieldClockSynchronised();
		else {
			state = State.CheckingDateTime;
			processDeferredEvents();
		}
	}

	/**
	 * Has side effects: with clock sync off it steps the clock and returns true; with sync on but
	 * not complete it schedules a new ClockSyncTimeout, replacing any older one, and returns
	 * false.
	 */
	private boolean isClockSynchronised() throws IOException, InterruptedException
	{
		if (!clockSyncEnabled) {
			forceDateTime();
			return true;
		}

		if (clockSyncComplete)
			return true;

		if (clockSyncTimerTask != null)
			clockSyncTimerTask.cancel();

		clockSyncTimerTask = new TimerTask() {
			public void run()
			{
				queueEvent(new ClockSyncTimeout());
			}
		};

		timer.schedule(clockSyncTimerTask, CLOCK_SYNC_TIMEOUT_MS);

		return false;
	}

	/**
	 * Called for each clock sync report from the device; the flags are changed only on the session
	 * thread.
	 */
	public void clockSyncStatusEvent(ClockSyncClientState s)
	{
		queueEvent(new ClockSyncStatus(s));
	}

	private class ClockSyncStatus extends Event
	{
		private ClockSyncClientState s;

		public ClockSyncStatus(ClockSyncClientState s)
		{
			this.s = s;
		}

		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Every report updates the flags in whatever state the session is in; unknown is
			// treated like disabled. Only CheckingDateTime acts on the change.
			switch (s) {
			case disabled:
				clockSyncEnabled = false;
				break;
			case unsynchronised:
				clockSyncComplete = false;
				break;
			case synchronised:
				clockSyncComplete = true;
				break;
			case unknown:
				LOG.warn("Unrecognised clock sync state %s: disabling", s);
				clockSyncEnabled = false;
				break;
			}

			boolean enteringField = (state == State.CheckingDateTime);
			boolean awaitingAssignment = (state == State.AwaitingAssignment);

			if (!enteringField && !awaitingAssignment)
				return;

			// In CheckingDateTime: if sync was turned off, the clock is stepped and entry goes on;
			// if still unsynchronised, the session keeps waiting; if synchronised, it goes on.
			if (enteringField) {
				if (!clockSyncEnabled)
					forceDateTime();
				else if (!clockSyncComplete)
					return;

				enterFieldClockSynchronised();
			}
		}
	}

	private class ClockSyncTimeout extends Event
	{
		@Override
		public void handle() throws IOException, InterruptedException
		{
			// Cleared first because this task has already fired. A timeout arriving after the
			// session left CheckingDateTime is ignored.
			clockSyncTimerTask = null;
			if (state != State.CheckingDateTime) {
				ignoreEvent();
				return;
			}
			forceDateTime();
			enterFieldClockSynchronised();
		}
	}

	private void forceDateTime() throws IOException, InterruptedException
	{
		// Device types that cannot set the date are skipped with a warning, so entering the field
		// still goes on with the device's own clock.
		if(!deviceController.getDeviceType().supportsSetDate()) {
			LOG.warn("Trying to forceDateTime() on a device that does not support setting the date");
			return;
		}
		deviceController.setStatus(DeviceStatus.Session.SteppingClock);
		new SetDate(connection).run();
	}

	/**
	 * Cancels one download; the event is ignored unless the session is Downloading.
	 */
	public void cancelDownload(DownloadImpl download, AuditSession auditSession)
	{
		queueEvent(new CancelDownloadEvent(download, auditSession));
	}

	private class CancelDownloadEvent extends Event
	{
		private DownloadImpl download;
		private AuditSession auditSession;

		public CancelDownloadEvent(DownloadImpl download, AuditSession auditSession)
		{
			this.download = download;
			this.auditSession = auditSession;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.Downloading) {
				ignoreEvent();
				return;
			}

			download.cancel(auditSession);
		}
	}

	/**
	 * Allowed only in CannotDownload. It clears the warning, lists the files again and cancels
	 * every download in the new batch under the given audit session, and log files are left out.
	 */
	public void cancelDownloads(AuditSession auditSession)
	{
		queueEvent(new CancelDownloadsEvent(auditSession));
	}

	private class CancelDownloadsEvent extends Event
	{
		private AuditSession auditSession;

		public CancelDownloadsEvent(AuditSession auditSession)
		{
			this.auditSession = auditSession;
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			// The warning has to be cleared before downloadFiles, which would otherwise return at
			// once in CannotDownload.
			if (state != State.CannotDownload) {
				ignoreEvent();
				return;
			}

			deviceController.getController().clearCannotDownloadWarning();
			downloadFiles(true, auditSession);
		}
	}

	/**
	 * Allowed only in CannotDownload: clears the warning and builds and runs a fresh batch.
	 */
	public void retryDownloads()
	{
		queueEvent(new RestartDownloadsEvent());
	}

	private class RestartDownloadsEvent extends Event
	{
		public RestartDownloadsEvent()
		{
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.CannotDownload) {
				ignoreEvent();
				return;
			}

			deviceController.getController().clearCannotDownloadWarning();
			downloadFiles(false, null);
		}
	}

	/**
	 * Allowed only in CannotDownload: clears the warning and goes on as handleDownloadsComplete
	 * directs for a fresh DownloadBatchStatus, without fetching again.
	 */
	public void abandonFailedDownloads()
	{
		queueEvent(new AbandonFailedDownloadsEvent());
	}

	private class AbandonFailedDownloadsEvent extends Event
	{
		public AbandonFailedDownloadsEvent()
		{
		}

		@Override
		public void handle() throws InterruptedException, IOException
		{
			if (state != State.CannotDownload) {
				ignoreEvent();
				return;
			}

			deviceController.getController().clearCannotDownloadWarning();
			handleDownloadsComplete(new DownloadBatchStatus());
		}
	}

	/**
	 * Queued so the capability check and any reconfigure run on the session thread.
	 */
	@Override
	public void deviceCapabilitiesConfigurationEvent()
	{
		queueEvent(new CheckCapsConfiguration());
	}

	private class CheckCapsConfiguration extends Event
	{
		@Override
		public void handle() throws InterruptedException, IOException
		{
			Pss2DeviceCapabilityConfiguration[] current = deviceController
					.getCapsConfiguration();

			// The device's configuration is merged with the fixed defaults, and the device is
			// reconfigured only when merge returns a non-null result.
			if (current != null) {
				Pss2DeviceCapabilityConfiguration[] updated = Pss2DeviceCapabilityConfiguration
						.merge(current,
								Pss2DeviceCapabilityConfiguration.FIXED_DEFAULTS);
				if (updated != null)
					jsonConnection.capsConfigure(updated);
			}
		}
	}

	/**
	 * Binds the command to this session's connection before running it, so the caller needs no
	 * connection of its own.
	 */
	public RemoteCommand runRemoteCommand(RemoteCommand cmd) throws IOException,
			InterruptedException
	{
		assert connection != null;
		cmd.setConnection(connection);
		return cmd.run();
	}

	/**
	 * Only sets the session status; it does not queue an upgrade event.
	 */
	public void notifyUpgradeQueued()
	{
		deviceController.setStatus(DeviceStatus.Session.UpgradeQueued);
	}

	/** The agent's upgrade state of the same name; unknown when the agent has no such state. */
	private static com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState toAgentUpgradeState(
			com.albenex.pss.manager.json.UpgradeState state)
	{
		// A null state throws NullPointerException from name(), which is caught, so null also maps
		// to unknown.
		try {
			return com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState.valueOf(state.name());
		} catch (IllegalArgumentException | NullPointerException e) {
			return com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState.unknown;
		}
	}
}
