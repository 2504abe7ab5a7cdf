/*
 * Holds one device's status as seen by the basestation and turns it into localized UI text or a
 * coarse SimpleWebStatus for the web API. Most mutators take the shared sync lock, change the
 * underlying fields and then call update(). update() re-derives statusType in a fixed order: a
 * shown legacy upgrade first, then a session, then a remote status, then disconnected. It also
 * stamps lastUpdate and, when asked, notifies the listener. Each session-detail field (host,
 * download, image, upgrade) only has meaning next to its matching Session value, so each
 * specialised setter first resets them through the private setSessionStatus and then stores its
 * own detail.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.BuildConfigurationException;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Instant;

/**
 * The current status of the device.
 * <p> The status is assumed to exist for one of four different reasons :
 * <ol>
 *    <li> The device is disconnected i.e. there is no open socket from the device.
 *    <li> The device has an open socket from it i.e. there is a stateful session between this basestation and the device.
 *    <li> A legacy upgrade is being performed on the device.
 *    <li> The status has been reported remotely.
 * </ol>
 * <p> In the disconnected state a {@link #disconnectedStatus} field contains a {@link Disconnected} enumeration defining the reason it is disconnected.
 * In the connected state a {@link #sessionStatus} field contains a {@link Session} enumeration defining the status of the session.
 * In the legacy upgrade state a {@link LegacyUpgradeStatus} defines the status of the upgrade.
 * In the remote state a {@link #remoteSimpleWebStatus} field contains the reported {@link SimpleWebStatus}.
 */
public class DeviceStatus implements Serializable
{
	private static final long serialVersionUID = 1840419435671270423L;
	
	/**
	 * Called synchronously from update() while the sync lock is still held, after any change made
	 * with updateUi set.
	 */
	public interface Listener
	{
		public void deviceStatusChanged();
	}

	/**
	 * Which of the four states is in force. Mutators never assign it directly; update() recomputes
	 * it from the other fields. Only the constructor and copyFrom set it outright.
	 */
	private enum StatusType { Disconnected, Session, LegacyUpgrade, Remote };

	/**
	 * Reason stored in disconnectedStatus. isDevicePresent treats InUse, Deleted,
	 * FactoryResetRequested, NewFirmwareBoot and RestartRequested as absent and every other reason
	 * as present.
	 */
	public enum Disconnected
	{
		WrongBasestation,
		WrongKey,
		NotAssociated,
		Unconfigured,
		InUse,
		DiscoveredWithoutData,
		Deleted,
		FactoryResetRequested,
		NewFirmwareBoot,
		New,
		EsimProvisioning,
		RestartRequested,
		Locked
	}

	/**
	 * Stage of an open session. sessionStatusString maps each value to UI text, and
	 * getSimpleWebStatus folds the values into Busy, Ready, Error and the other web statuses.
	 */
	public enum Session
	{
		Connecting,
		Authenticating,
		Starting,
		Disconnecting,
		AuthenticationFailure,
		FactoryResetRequest,
		FactoryResetRequestFailed,
		FactoryResetRequested,
		ShareableKeyRequest,
		ShareableKeyError,
		ShareableKeySet,
		AwaitingDeviceStartUp,
		ReadyForUse,
		AwaitingOperatorAssignment,
		ReassigningOperator,
		Error,
		LockFailed,
		RequestAtBaseState,
		RequestInFieldState,
		Associating,
		AssociateError,
		Associated,
		NewFirmwareBoot,
		UnknownDeviceState,
		DeviceShuttingDown,
		FindingFiles,
		FindingFilesError,
		OutOfSpace,
		OutOfSpaceSelfService,
		BrokenFileSpace,	// Device has a mounted block storage device for the file storage but the filesystem can not be recognised
		DownloadsFailed,
		DownloadsFailedSelfService,
		GeneratingCryptoKey,
		SendingCryptoKey,
		SendingCodecSettings,
		SendingAssignedOperator,
		SendingShortId,
		ReadingSdCardIds,
		SendingTimeZone,
		Download,
		SynchronisingClock,		
		SteppingClock,
		Recovery,					// Device is running recovery firmware
		UpgradeQueued,
		UpgradeRequested,
		UpgradeRequestFailed,
		SendingUpgradeImage,
		UpgradeImageSent,
		Upgrading,
		UpgradeComplete,
		ProcessingCompletedDownloads,	// Device is processing downloads that have completed while previously not having downloaded to the basestation
		Saving,							// Device is saving data to the basestation
		ManagedByAnotherBasestation,
		CannotConnectTunnel,
		AwaitingTunnelPort,
		InUseConnected,
		CompletingDownloads,
		Streaming,
		AllocatedUnassigned,
		IncompatibleVersion,
		BookmarkedRecordingInProgress,
		AwaitingRecordingCompletion,
		ServiceRequired,
		RoamingOffloadOnlyIsolated,
		RoamingOffloadOnlyIncompatible,
		EsimProvisioning,
		EsimProvisioningSuccess,
		EsimProvisioningFailure,
		RestartRequest,
		RestartRequestFailed,
		RestartRequested,
		MaintenanceRequired,
		Untrusted;

		/**
		 * True for the queued, requested, failed-request and in-progress stages and also for
		 * NewFirmwareBoot and Recovery; false for SendingUpgradeImage, UpgradeImageSent and
		 * UpgradeComplete.
		 */
		public boolean isUpgrading()
		{
			switch(this)
			{
			case NewFirmwareBoot:
			case Recovery:
			case UpgradeQueued:
			case UpgradeRequested:
			case UpgradeRequestFailed:
			case Upgrading:
				return true;
			}
			return false;
		}

		/**
		 * Only IncompatibleVersion has a matching session value. Any other configuration error
		 * throws IllegalArgumentException naming the error, so a new error kind needs a case here
		 * before it can be shown as a status.
		 */
		public static Session fromConfigurationError(BuildConfigurationException.ConfigurationError error)
		{
			switch(error)
			{
			case IncompatibleVersion:
				return Session.IncompatibleVersion;
			default:
				throw new IllegalArgumentException("Unexpected configuration error : " + error.name());
			}
		}
	}

	/**
	 * The status recognised by the System Status Web API.
	 */
	public enum SimpleWebStatus
	{ 
		Unknown,
		InUse,
		InUseConnected,
		Busy,
		Downloading,
		Unassigned,
		Ready,
		Error,
		Unavailable,
		UpgradeComplete,
		UnconfiguredDevice,
		Deleted,
		Allocated,
		ServiceRequired,
		New,
		OffloadRoaming,
		EsimProvisioning,
		EsimProvisioningConnected,
		EsimProvisioningSuccess,
		EsimProvisioningFail,
		MaintenanceRequired;

		/**
		 * Whether the device will be reporting its charge status.
		 */
		public boolean canHaveChargeStatus()
		{
			// Unknown, InUse, Error, Unavailable and Deleted return false; every other value,
			// including any added later, falls to the default of true.
			switch(this)
			{
			case Unknown:
			case InUse:
			case Error:
			case Unavailable:
			case Deleted:
				return false;
			default:
				return true;
			}
		}
	}
	
	/**
	 * Type and optional version of the firmware image being sent. It is stored while the session
	 * is SendingUpgradeImage and supplies only that status text.
	 */
	public static class DeviceImageDescription implements Serializable
	{
		private static final long serialVersionUID = -8727378795595025581L;
		
		private ImageType type;
		private String version;
		
		protected DeviceImageDescription() {}
		public DeviceImageDescription(ImageType type, String version)
		{
			this.type = type;
			this.version = version;
		}
		
		/**
		 * Picks the versioned key when version is non-null and the plain key otherwise; for
		 * example, legacy with version 1.4 formats the versioned legacy message with 1.4. An
		 * ImageType value without a case returns a '!'-prefixed diagnostic string rather than
		 * throwing.
		 */
		public String deviceSendingStatusString(UiBundle.Accessor ui)
		{
			switch(type)
			{
			case legacy:
				if (version != null)
					return ui.formatString(UiBundle.Key.DeviceStatusSendingVersionedLegacyImage, version);
				return ui.getString(UiBundle.Key.DeviceStatusSendingLegacyImage);
			case recovery:
				if (version != null)
					return ui.formatString(UiBundle.Key.DeviceStatusSendingVersionedRecoveryImage, version);
				return ui.getString(UiBundle.Key.DeviceStatusSendingRecoveryImage);
			case filesystem:
				if (version != null)
					return ui.formatString(UiBundle.Key.DeviceStatusSendingVersionedFilesystemImage, version);
				return ui.getString(UiBundle.Key.DeviceStatusSendingFilesystemImage);
			case bootstrap:
				if (version != null)
					return ui.formatString(UiBundle.Key.DeviceStatusSendingVersionedBootstrapImage, version);
				return ui.getString(UiBundle.Key.DeviceStatusSendingBootstrapImage);

			}
			return "!Unexpected image type " + type;
		}
	}
	
	/**
	 * Upgrade progress reported by the device. The localized toString passes percent to the
	 * state's own formatter; the plain toString shows only the state name.
	 */
	public static class UpgradeStatus implements Serializable
	{ 
		private static final long serialVersionUID = 2393928219163364644L;

		private UpgradeState state;
		private int percent;

		protected UpgradeStatus() {}
		public UpgradeStatus(UpgradeState state, int percent)
		{
			this.state = state;
			this.percent = percent;
		}

		public String toString() { return state.name(); }
		public String toString(UiBundle.Accessor ui)
		{ 
			return state.toString(percent, ui);
		}
	}
	
	public enum AutoUpgradeStatus
	{
		Upgraded,
		Upgrading,
		ReadyForUpgrade,
		ReadyForSelfUpgrade,
		AwaitingUpgrade,
		UpgradeFailed,
		Disabled,
		DisabledGlobally,
		Unknown,
		NotEligible,
		NotDowngrading,
		AwaitingImage,
		IncompatibleImage
	}
	
	/**
	 * Grace period that updateDisconnectedStatus gives a recorded session, once the caller reports
	 * no session, before falling back to the disconnected state.
	 */
	private static final long SESSION_STATE_TIMEOUT_MS = 10 * 1000;	// 10 seconds

	/**
	 * Lock supplied by the owner and used by every synchronized block here, so the owner can hold
	 * the same lock across several calls. It is transient, so a deserialized instance has none.
	 */
	private transient Object sync;
	/**
	 * Target of update()'s notifications. It is transient like sync; when it is null, any change
	 * made with updateUi set throws UnsupportedOperationException.
	 */
	private transient Listener listener;

	/**
	 * Read by toString, isDevicePresent and getSimpleWebStatus to decide which of the other fields
	 * applies.
	 */
	private StatusType statusType;

	/**
	 * Kept while a session or remote status is in force, so it shows again once
	 * restoreDisconnectedStatus clears those.
	 */
	private Disconnected disconnectedStatus;
	private Session sessionStatus;
	private String basestationHost;			// Basestation responsible for device for ManagedByAnotherBasestation session status
	/**
	 * Stored without recomputing statusType. It wins over the session only when
	 * showLegacyUpgradingStatus is also true and the value is Busy.
	 */
	private LegacyUpgradeStatus legacyUpgradeStatus;
	/**
	 * Caller's request to show the legacy upgrade. It is cleared by restoreDisconnectedStatus and
	 * whenever a new or different remote status arrives.
	 */
	private boolean showLegacyUpgradingStatus;
	private DownloadStatus downloadStatus;	// Non-null for session status Download
	private DeviceImageDescription deviceImageDescription;	// Non-null for session status SendingUpgradeImage
	private UpgradeStatus upgradeStatus;	// Non-null for session status Upgrading i.e. when the device has told the basestation about its upgrade status
	/**
	 * Deadline, in epoch milliseconds, for dropping a session that the caller no longer reports. 0
	 * means no deadline is running, and every session change resets it to 0.
	 */
	private long clearSessionStatusTime;

	/**
	 * Last status reported remotely. It is used only when no session or shown legacy upgrade
	 * applies, and the private session setter clears it.
	 */
	private SimpleWebStatus remoteSimpleWebStatus;

	/**
	 * Last modification time
	 * <p>The time that this object saw the data update received
	 */
	private Instant lastUpdate = DateUtil.getInstantMs();

	protected DeviceStatus() {}
	/**
	 * Starts Disconnected with no reason set. Until a status arrives, isDevicePresent returns
	 * false and getSimpleWebStatus reports Unknown.
	 */
	public DeviceStatus(Object sync, Listener listener)
	{
		this.sync = sync;
		this.listener = listener;

		statusType = StatusType.Disconnected;
	}
	
	/**
	 * Copies the serialized fields one by one and takes statusType as stored rather than
	 * recomputing it. clearSessionStatusTime and lastUpdate are not copied, and no listener is
	 * notified.
	 */
	public void copyFrom(DeviceStatus from)
	{
		// Not copying sync and listener as these will have been set in the constructor already

		statusType = from.statusType;
		disconnectedStatus = from.disconnectedStatus;
		sessionStatus = from.sessionStatus;
		basestationHost = from.basestationHost;
		legacyUpgradeStatus = from.legacyUpgradeStatus;
		showLegacyUpgradingStatus = from.showLegacyUpgradingStatus;
		downloadStatus = from.downloadStatus;
		deviceImageDescription = from.deviceImageDescription;
		upgradeStatus = from.upgradeStatus;
		remoteSimpleWebStatus = from.remoteSimpleWebStatus;
	}

	/**
	 * Stores the reason without recomputing statusType or notifying. Returns true only when the
	 * value differs; updateDisconnectedStatus uses that flag to choose between an immediate reset
	 * and the grace period.
	 */
	public boolean setDisconnectedStatus(Disconnected disconnectedStatus)
	{
		synchronized(sync)
		{
			if (this.disconnectedStatus == disconnectedStatus)
				return false;
			
			this.disconnectedStatus = disconnectedStatus;
			return true;
		}
	}
	
	/**
	 * Drops the session, the legacy display and the remote status, so update() lands on
	 * Disconnected and shows the stored disconnectedStatus. It also stops any grace-period
	 * deadline.
	 */
	public void restoreDisconnectedStatus(boolean updateUi)
	{
		synchronized(sync)
		{
			clearSessionStatusTime = 0;
			setSessionStatus(null);
			setShowLegacyUpgradingStatus(false);
			remoteSimpleWebStatus = null;
			update(updateUi);
		}			
	}

	/**
	 * A new or different remote status clears the session and the legacy display, so update()
	 * picks Remote. Repeating the same remote status clears nothing but still refreshes lastUpdate
	 * and notifies the listener.
	 */
	public void setRemoteStatus(SimpleWebStatus sws)
	{
		synchronized(sync)
		{
			if (statusType != StatusType.Remote || remoteSimpleWebStatus != sws)
			{
				showLegacyUpgradingStatus = false;
				remoteSimpleWebStatus = sws;
				sessionStatus = null;
			}
			update(true);
		}					
	}

	public Disconnected getDisconnectedStatus() { return disconnectedStatus;	}

	/**
	 * noSession says the caller sees no open session; devicePresent says whether the device is
	 * still seen. A device that is no longer seen is always reset to the disconnected state.
	 */
	public void updateDisconnectedStatus(Disconnected disconnectedStatus, boolean noSession, boolean devicePresent, boolean updateUi)
	{
		synchronized (sync) 
		{
			boolean changed = setDisconnectedStatus(disconnectedStatus);
			
			// Taken when a recorded session should keep priority or the reason is unchanged.
			// Otherwise the reason changed with no live session, and the else branch resets at
			// once.
			if ((sessionStatus != null && !noSession) || !changed)
			{
				if (!devicePresent)
					restoreDisconnectedStatus(updateUi);
				else if (sessionStatus != null && noSession)
				{			
					// Grace period example: a first call at time t sets the deadline to t + 10000
					// ms. A call at t + 4000 does nothing, and a call at t + 12000 resets. A
					// session recorded while noSession is false is never touched here.
					long now = System.currentTimeMillis();
					if (clearSessionStatusTime == 0)
						clearSessionStatusTime = now + SESSION_STATE_TIMEOUT_MS;
					else if (now > clearSessionStatusTime)
						restoreDisconnectedStatus(updateUi);
				}
			}
			else
				restoreDisconnectedStatus(updateUi);
		}
	}

	public Session getSessionStatus() { return sessionStatus; }
	
	/**
	 * Clears every session detail field, the remote status and the deadline. Callers must
	 * therefore store their own detail after calling it, never before. It does not recompute
	 * statusType.
	 */
	private void setSessionStatus(Session sessionStatus)
	{
		this.sessionStatus = sessionStatus;
		
		basestationHost = null;
		downloadStatus = null;
		deviceImageDescription = null;
		upgradeStatus = null;
		remoteSimpleWebStatus = null;

		clearSessionStatusTime = 0;		
	}

	/**
	 * Returns early only when the state is already Session with the same value and legacy flag,
	 * which avoids a redundant notification. Passing null drops the session; update() then picks
	 * LegacyUpgrade if that applies, otherwise Disconnected, because the remote status was cleared
	 * as well.
	 */
	public void setSessionStatus(Session sessionStatus, boolean showUpgradingStatus)
	{
		synchronized(sync)
		{
			if (showUpgradingStatus == showLegacyUpgradingStatus && statusType == StatusType.Session && this.sessionStatus == sessionStatus)
				return;
			
			setSessionStatus(sessionStatus);
			setShowLegacyUpgradingStatus(showUpgradingStatus);
			update(true);
		}		
	}
	
	/**
	 * Sets the session before the host because the private setter nulls basestationHost. A null
	 * host renders as the wrong-basestation text.
	 */
	public void setManagedByAnotherBasestationStatus(String basestationHost)
	{
		synchronized(sync)
		{
			setSessionStatus(Session.ManagedByAnotherBasestation);
			this.basestationHost = basestationHost;
			update(true);
		}		
	}
	
	/**
	 * Sets Download and then stores the detail. sessionStatusString and getSimpleWebStatus take
	 * their text and web status from this DownloadStatus.
	 */
	public void setDownloadStatus(DownloadStatus downloadStatus)
	{
		synchronized(sync)
		{
			setSessionStatus(Session.Download);
			this.downloadStatus = downloadStatus;
			update(true);
		}		
	}
	
	/**
	 * Follows the same order as the other detail setters. The image description supplies the text
	 * for SendingUpgradeImage.
	 */
	public void setSendingImageStatus(DeviceImageDescription image)
	{
		synchronized(sync)
		{
			setSessionStatus(Session.SendingUpgradeImage);
			this.deviceImageDescription = image;
			update(true);
		}		
	}
	
	/**
	 * Marks the session Upgrading with the device-reported progress. With a null UpgradeStatus,
	 * sessionStatusString falls through to its '!Unexpected status' string.
	 */
	public void setUpgradeStatus(UpgradeStatus upgrade)
	{
		synchronized(sync)
		{
			setSessionStatus(Session.Upgrading);
			this.upgradeStatus = upgrade;
			update(true);
		}			
	}
	
	public LegacyUpgradeStatus getLegacyUpgradeStatus() { return legacyUpgradeStatus; }

	/**
	 * Does not recompute statusType. A change to Busy shows only at the next update;
	 * checkForLegacyUpgradeComplete handles the move away from Busy.
	 */
	public void setLegacyUpgradeStatus(LegacyUpgradeStatus upgradeStatus)
	{
		synchronized(sync)
		{
			this.legacyUpgradeStatus = upgradeStatus;
		}
	}

	/**
	 * Busy is the only value counted as in progress.
	 */
	public boolean isLegacyUpgradeInProgress() { return legacyUpgradeStatus == LegacyUpgradeStatus.Busy; }

	/**
	 * Plain flag assignment without update(); it takes effect at the next recompute.
	 */
	public void setShowLegacyUpgradingStatus(boolean showLegacyUpgradingStatus)
	{
		synchronized(sync)
		{
			this.showLegacyUpgradingStatus = showLegacyUpgradingStatus;
		}
	}
	
	/**
	 * Recomputes only while LegacyUpgrade is showing and the upgrade has left Busy. The device
	 * then falls back to its session, remote or disconnected status, and the listener is told.
	 */
	public void checkForLegacyUpgradeComplete()
	{
		synchronized(sync)
		{
			if (statusType == StatusType.LegacyUpgrade)
			{
				if (!isLegacyUpgradeInProgress())
					update(true);
			}
		}
	}

	/**
	 * Session and LegacyUpgrade always count as present. Disconnected with no reason counts as
	 * absent; Remote counts as absent for Unknown, InUse, InUseConnected and Deleted.
	 */
	public boolean isDevicePresent()
	{
		synchronized(sync)
		{
			switch(statusType)
			{
			case Disconnected:
				if (disconnectedStatus == null)
					return false;
				switch(disconnectedStatus)
				{
				case InUse:
				case Deleted:
				case FactoryResetRequested:
				case NewFirmwareBoot:
				case RestartRequested:
					return false;
				default:
					return true;
				}
			case Remote:
				switch(remoteSimpleWebStatus)
				{
				case Unknown:
				case InUse:
				case InUseConnected:
				case Deleted:
					return false;
				default:
					return true;
				}
			default:
				return true;
			}
		}
	}

	/**
	 * Applies the precedence order. For example, with showLegacyUpgradingStatus true but the
	 * legacy status not Busy and a session of Saving, the result is Session. lastUpdate is
	 * refreshed even when updateUi is false.
	 */
	private void update(boolean updateUi)
	{
		synchronized(sync)
		{						
			if (showLegacyUpgradingStatus && isLegacyUpgradeInProgress())
				statusType = StatusType.LegacyUpgrade;
			else if (sessionStatus != null)
				statusType = StatusType.Session;
			else if (remoteSimpleWebStatus != null)
				statusType = StatusType.Remote;
			else
				statusType = StatusType.Disconnected;
			
			if (updateUi)
				update();
			lastUpdate = DateUtil.getInstantMs();
		}
	}

	/**
	 * Throws instead of dropping the notification when no listener was supplied.
	 */
	private void update() 
	{
		if (listener == null)
			throw new UnsupportedOperationException("Device status change API called from UI!");
		listener.deviceStatusChanged();
	}

	/**
	 * Debug form statusType/disconnected/session/legacy/upgrade, for example
	 * Session/null/ReadyForUse/null/null. It does not show the remote status or the download,
	 * image and host details.
	 */
	public String toString()
	{
		synchronized (sync)
		{
			return new StringBuilder()
					.append(statusType)
					.append("/").append(disconnectedStatus)
					.append("/").append(sessionStatus)
					.append("/").append(legacyUpgradeStatus)
					.append("/").append(upgradeStatus)
					.toString();
		}
	}
	
	/**
	 * Builds the base text for the current statusType and then wraps it: recording first, then
	 * notes, then service required. With all three set, the service-required format receives the
	 * notes format, which wraps the recording format around the base text.
	 */
	private String toString(UiBundle.Accessor ui, boolean recording, String notes, String operator, boolean serviceRequired)
	{
		synchronized(sync)
		{			
			String str = null;
			switch(statusType)
			{
			case Disconnected:
				str = disconnectedStatusString(ui, operator);
				break;
			case Session:
				str = sessionStatusString(ui, operator);
				break;
			case LegacyUpgrade:
				str = ui.getString(UiBundle.Key.DeviceStatusUpgrading);
				break;
			case Remote:
				str = remoteSimpleStatusString(ui, operator);
				break;
			}
			if (recording)
				str = ui.formatString(UiBundle.Key.DeviceStatusRecording, str);
			if (notes != null)
				str = ui.formatString(UiBundle.Key.DeviceStatusWithNotes, str, notes);
			if (serviceRequired)
				str = ui.formatString(UiBundle.Key.DeviceServiceRequiredEnabled, str);				
			assert(str != null);
			return str;
		}
	}
	
	/**
	 * A null reason, or one without a case, yields the generic unknown text.
	 */
	private String disconnectedStatusString(UiBundle.Accessor ui, String operator)
	{
		if (this.disconnectedStatus != null)
		{
			switch(this.disconnectedStatus)
			{
			case WrongBasestation:
				return ui.getString(UiBundle.Key.DeviceStatusWrongBasestation);
			case WrongKey:
				return ui.getString(UiBundle.Key.DeviceStatusWrongKey);
			case NotAssociated:
				return ui.getString(UiBundle.Key.DeviceStatusNotAssociated);
			case Unconfigured:
				return ui.getString(UiBundle.Key.DeviceStatusUnconfigured);
			case InUse:
				// Without an operator name, the in-use text omits the operator; with one, the name
				// goes through DeviceOperatorNames.
				if (operator == null)
					return ui.getString(UiBundle.Key.DeviceStatusInUseUnknown);
				else
					return ui.formatString(UiBundle.Key.DeviceStatusInUse, DeviceOperatorNames.toString(operator, ui));
			case DiscoveredWithoutData:
				return ui.getString(UiBundle.Key.DeviceStatusAttached);
			case Deleted:
				return ui.getString(UiBundle.Key.DeviceStatusDeleted);
			case FactoryResetRequested:
				return ui.getString(UiBundle.Key.DeviceStatusFactoryResetRequested);
			case NewFirmwareBoot:
				return ui.getString(UiBundle.Key.DeviceStatusNewFirmwareBoot);
			case New:
				return ui.getString(UiBundle.Key.DeviceStatusNew);
			case EsimProvisioning:
				return ui.getString(UiBundle.Key.DeviceStatusEsimProvisioning);
			case RestartRequested:
				return ui.getString(UiBundle.Key.DeviceStatusRestartRequested);
			case Locked:
				return ui.getString(UiBundle.Key.DeviceStatusLocked);
			}
		}

		return ui.getString(UiBundle.Key.DeviceStatusUnknown);
	}

	/**
	 * Reached only from the Session branch of toString, and update() chooses that state only when
	 * sessionStatus is non-null.
	 */
	private String sessionStatusString(UiBundle.Accessor ui, String operator)
	{
		switch(sessionStatus)
		{
		case Connecting:
			return ui.getString(UiBundle.Key.DeviceStatusConnecting);
		case Authenticating:
			return ui.getString(UiBundle.Key.DeviceStatusAuthenticating);
		case Starting:
			return ui.getString(UiBundle.Key.DeviceStatusStarting);
		case Disconnecting:
			return ui.getString(UiBundle.Key.DeviceStatusDisconnecting);
		case AuthenticationFailure:
			return ui.getString(UiBundle.Key.DeviceStatusAuthenticationFailure);
		case FactoryResetRequest:
			return ui.getString(UiBundle.Key.DeviceStatusFactoryResetRequest);
		case FactoryResetRequestFailed:
			return ui.getString(UiBundle.Key.DeviceStatusFactoryResetRequestFailed);
		case FactoryResetRequested:
			return ui.getString(UiBundle.Key.DeviceStatusFactoryResetRequested);
		case ShareableKeyRequest:
			return ui.getString(UiBundle.Key.DeviceStatusShareableKeyRequest);
		case ShareableKeyError:
			return ui.getString(UiBundle.Key.DeviceStatusShareableKeyError);
		case ShareableKeySet:
			return ui.getString(UiBundle.Key.DeviceStatusShareableKeySet);
		case AwaitingDeviceStartUp:
			return ui.getString(UiBundle.Key.DeviceStatusAwaitingStartUp);
		case ReadyForUse:
			return readyForUseString(ui, operator);
		case AwaitingOperatorAssignment:
			return ui.getString(UiBundle.Key.DeviceStatusAwaitingOperatorAssignment);
		case ReassigningOperator:
			if (operator == null)
				return ui.formatString(UiBundle.Key.DeviceStatusReassigningOperatorUnknown);
			else
				return ui.formatString(UiBundle.Key.DeviceStatusReassingingOperator, DeviceOperatorNames.toString(operator, ui));
		case Error:
			return ui.getString(UiBundle.Key.DeviceStatusSessionError);
		// LockFailed shares the wrong-basestation text, which is also what
		// ManagedByAnotherBasestation shows when no host is known.
		case LockFailed:
			return ui.getString(UiBundle.Key.DeviceStatusWrongBasestation);
		case RequestAtBaseState:
			return ui.getString(UiBundle.Key.DeviceStatusRequestAtBaseState);
		case RequestInFieldState:
			return ui.getString(UiBundle.Key.DeviceStatusRequestInFieldState);
		case Associating:
			return ui.getString(UiBundle.Key.DeviceStatusAssociating);
		case AssociateError:
			return ui.getString(UiBundle.Key.DeviceStatusAssociateError);
		case Associated:
			return ui.getString(UiBundle.Key.DeviceStatusAssociated);
		case NewFirmwareBoot:
			return ui.getString(UiBundle.Key.DeviceStatusNewFirmwareBoot);
		case UnknownDeviceState:
			return ui.getString(UiBundle.Key.DeviceStatusUnknownDeviceState);
		case DeviceShuttingDown:
			return ui.getString(UiBundle.Key.DeviceStatusDeviceShuttingDown);
		case FindingFiles:
			return ui.getString(UiBundle.Key.DeviceStatusFindingFiles);
		case FindingFilesError:
			return ui.getString(UiBundle.Key.DeviceStatusFindingFilesError);
		case OutOfSpace:
			return ui.getString(UiBundle.Key.DeviceStatusOutOfSpace);
		case OutOfSpaceSelfService:
			return ui.getString(UiBundle.Key.DeviceStatusOutOfSpaceSelfService);
		case BrokenFileSpace:
			return ui.getString(UiBundle.Key.DeviceStatusBrokenFileSpace);
		case DownloadsFailed:
			return ui.getString(UiBundle.Key.DeviceStatusDownloadsFailed);
		case DownloadsFailedSelfService:
			return ui.getString(UiBundle.Key.DeviceStatusDownloadsFailedSelfService);
		case GeneratingCryptoKey:
			return ui.getString(UiBundle.Key.DeviceStatusGeneratingCryptoKey);
		case SendingCryptoKey:
			return ui.getString(UiBundle.Key.DeviceStatusSendingCryptoKey);
		case SendingCodecSettings:
			return ui.getString(UiBundle.Key.DeviceStatusSendingCodecSettings);
		case SendingAssignedOperator:
			return ui.getString(UiBundle.Key.DeviceStatusSendingAssignedOperator);
		case SendingShortId:
			return ui.getString(UiBundle.Key.DeviceStatusSendingShortId);
		case ReadingSdCardIds:
			return ui.getString(UiBundle.Key.DeviceStatusReadingSdCardIds);
		case SendingTimeZone:
			return ui.getString(UiBundle.Key.DeviceStatusSendingTimeZone);
		// Download, SendingUpgradeImage and Upgrading need their detail object. When it is
		// missing, they break out to the diagnostic string at the end.
		case Download:
			if (downloadStatus != null)
				return downloadStatus.deviceStatusString(ui);
			break;
		case SynchronisingClock:
			return ui.getString(UiBundle.Key.DeviceStatusSynchronisingClock);
		case SteppingClock:
			return ui.getString(UiBundle.Key.DeviceStatusSteppingClock);
		case Recovery:
			return ui.getString(UiBundle.Key.DeviceStatusRecovery);
		case UpgradeQueued:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeQueued);
		case UpgradeRequested:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeRequested);
		case UpgradeRequestFailed:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeRequestFailed);
		case SendingUpgradeImage:
			if (deviceImageDescription != null)
				return deviceImageDescription.deviceSendingStatusString(ui);
			break;
		case UpgradeImageSent:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeImageSent);
		case Upgrading:
			if (upgradeStatus != null)
				return upgradeStatus.toString(ui);
			break;
		case UpgradeComplete:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeComplete);
		case ProcessingCompletedDownloads:
			return ui.getString(UiBundle.Key.DeviceStatusProcessingCompletedDownloads);
		case Saving:
			return ui.getString(UiBundle.Key.DeviceStatusSaving);
		case ManagedByAnotherBasestation:
			if (basestationHost == null)
				return ui.getString(UiBundle.Key.DeviceStatusWrongBasestation);
			else
				return ui.formatString(UiBundle.Key.DeviceStatusManagedByBasestation, basestationHost);
		case CannotConnectTunnel:
			return ui.getString(UiBundle.Key.DeviceStatusCannotConnectTunnel);
		case AwaitingTunnelPort:
			return ui.getString(UiBundle.Key.DeviceStatusAwaitingTunnelPort);
		case InUseConnected:
			if (operator == null)
				return ui.getString(UiBundle.Key.DeviceStatusIdleInUseUnknown);
			else
				return ui.formatString(UiBundle.Key.DeviceStatusIdleInUse, DeviceOperatorNames.toString(operator, ui));
		case CompletingDownloads:
			return ui.getString(UiBundle.Key.DeviceStatusCompletingDownloads);
		case Streaming:
			return ui.getString(UiBundle.Key.DeviceStatusStreaming);
		case AllocatedUnassigned:
			return ui.formatString(UiBundle.Key.DeviceStatusAllocatedUnassigned, DeviceOperatorNames.toString(operator, ui));
		case IncompatibleVersion:
			return ui.getString(UiBundle.Key.DeviceStatusSessionIncompatibleVersion);
		case BookmarkedRecordingInProgress:
			return ui.getString(UiBundle.Key.DeviceStatusBookmarkedRecordingInProgress);
		case AwaitingRecordingCompletion:
			return ui.getString(UiBundle.Key.DeviceStatusAwaitingRecordingCompletion);
		case ServiceRequired:
			return ui.getString(UiBundle.Key.DeviceServiceRequiredStatus);
		case RoamingOffloadOnlyIsolated:
			return ui.getString(UiBundle.Key.DeviceStatusOffloadRoamingIsolated);			
		case RoamingOffloadOnlyIncompatible:
			return ui.getString(UiBundle.Key.DeviceStatusOffloadRoamingIncompatible);			
		case EsimProvisioning:
			return ui.getString(UiBundle.Key.DeviceStatusEsimProvisioning);			
		case EsimProvisioningSuccess:
			return ui.getString(UiBundle.Key.DeviceStatusEsimProvisioningSuccess);			
		case EsimProvisioningFailure:
			return ui.getString(UiBundle.Key.DeviceStatusEsimProvisioningFail);
		case RestartRequest:
			return ui.getString(UiBundle.Key.DeviceStatusRestartRequest);
		case RestartRequestFailed:
			return ui.getString(UiBundle.Key.DeviceStatusRestartRequestFailed);
		case RestartRequested:
			return ui.getString(UiBundle.Key.DeviceStatusRestartRequested);
		case MaintenanceRequired:
			return ui.getString(UiBundle.Key.DeviceMaintenanceRequiredStatus);
		case Untrusted:
			return ui.getString(UiBundle.Key.DeviceStatusUntrusted);
		}
		// The diagnostic embeds this object's debug toString, for example '!Unexpected status
		// Session/null/Download/null/null'.
		return "!Unexpected status " + this;
	}
	
	/**
	 * InUse and InUseConnected share the in-use text. A null status, New, OffloadRoaming and the
	 * four eSIM values all give the unknown text.
	 */
	public String remoteSimpleStatusString(UiBundle.Accessor ui, String operator)
	{
		if (remoteSimpleWebStatus == null)
			return ui.getString(UiBundle.Key.DeviceStatusUnknown);
		switch(remoteSimpleWebStatus)
		{
		case Unknown:
			return ui.getString(UiBundle.Key.DeviceStatusUnknown);
		case InUse:
		case InUseConnected:
			if (operator == null)
				return ui.getString(UiBundle.Key.DeviceStatusInUseUnknown);
			else
				return ui.formatString(UiBundle.Key.DeviceStatusInUse, DeviceOperatorNames.toString(operator, ui));
		case Busy:
			return ui.getString(UiBundle.Key.DeviceStatusBusy);
		case Downloading:
			return ui.getString(UiBundle.Key.DeviceStatusDownloading);
		case Unassigned:
			return ui.getString(UiBundle.Key.DeviceStatusAwaitingOperatorAssignment);
		case Ready:
			return readyForUseString(ui, operator);
		case Error:
			return ui.getString(UiBundle.Key.DeviceStatusError);
		case Unavailable:
			return ui.getString(UiBundle.Key.DeviceStatusUnavailable);
		case UpgradeComplete:
			return ui.getString(UiBundle.Key.DeviceStatusUpgradeComplete);
		case UnconfiguredDevice:
			return ui.getString(UiBundle.Key.DeviceStatusUnconfigured);
		case Deleted:
			return ui.getString(UiBundle.Key.DeviceStatusDeleted);
		case Allocated:
			return ui.getString(UiBundle.Key.DeviceStatusAllocated);
		case ServiceRequired:
			return ui.getString(UiBundle.Key.DeviceServiceRequiredStatus);
		case MaintenanceRequired:
			return ui.getString(UiBundle.Key.DeviceMaintenanceRequiredStatus);
		default:
			return ui.getString(UiBundle.Key.DeviceStatusUnknown);
		}
	}

	/**
	 * Folds the detailed state into the web API's coarse statuses. Disconnected with no reason
	 * gives Unknown, Remote returns the stored value unchanged, and LegacyUpgrade reports Error.
	 */
	public SimpleWebStatus getSimpleWebStatus()
	{		
		synchronized (sync)
		{
			switch(statusType)
			{
			case Disconnected:
				if (disconnectedStatus == null)
					return SimpleWebStatus.Unknown;
				switch (disconnectedStatus)
				{
				case WrongBasestation:
				case WrongKey:
				case Locked:
					return SimpleWebStatus.Unavailable;
				case Unconfigured:
					return SimpleWebStatus.UnconfiguredDevice;
				case InUse:
					return SimpleWebStatus.InUse;
				case DiscoveredWithoutData:
				case FactoryResetRequested:
				case NewFirmwareBoot:
				case RestartRequested:
					return SimpleWebStatus.Busy;
				case Deleted:
					return SimpleWebStatus.Deleted;
				case New:
					return SimpleWebStatus.New;
				case EsimProvisioning:
					return SimpleWebStatus.EsimProvisioning;
				// NotAssociated, and any reason added without a case, map to Error.
				case NotAssociated:
				default:
					return SimpleWebStatus.Error;
				}			
			case Session:
				if (sessionStatus == null)
					return SimpleWebStatus.Unknown;
				switch(sessionStatus)
				{
				case Connecting:
				case Authenticating:
				case Starting:
				case Disconnecting:
				case FactoryResetRequest:
				case FactoryResetRequested:
				case ShareableKeyRequest:
				case ShareableKeySet:
				case AwaitingDeviceStartUp:
				case ReassigningOperator:
				case RequestAtBaseState:
				case RequestInFieldState:
				case Associating:
				case Associated:
				case NewFirmwareBoot:
				case UnknownDeviceState:
				case FindingFiles:
				case GeneratingCryptoKey:
				case SendingCryptoKey:
				case SendingCodecSettings:
				case SendingAssignedOperator:
				case SendingShortId:
				case ReadingSdCardIds:
				case SendingTimeZone:
				case SynchronisingClock:
				case SteppingClock:
				case UpgradeQueued:
				case UpgradeRequested:
				case SendingUpgradeImage:
				case UpgradeImageSent:
				case Upgrading: 
				case ProcessingCompletedDownloads:
				case Saving:
				case AwaitingTunnelPort:
				case CompletingDownloads:
				case RestartRequest:
				case RestartRequested:
					return SimpleWebStatus.Busy;
				case ReadyForUse:
					return SimpleWebStatus.Ready;
				case AwaitingOperatorAssignment:
					return SimpleWebStatus.Unassigned;
				case LockFailed:
				case ManagedByAnotherBasestation:
				case Untrusted:
					return SimpleWebStatus.Unavailable;
				// Takes the web status from the DownloadStatus, falling back to Busy when no
				// detail is stored.
				case Download:
					if (downloadStatus != null)
						return downloadStatus.getSimpleWebStatus();
					return SimpleWebStatus.Busy;
				case UpgradeComplete:
					return SimpleWebStatus.UpgradeComplete;
				case InUseConnected:
				case Streaming:
				case BookmarkedRecordingInProgress:
				case AwaitingRecordingCompletion:
					return SimpleWebStatus.InUseConnected;
				case AllocatedUnassigned:
					return SimpleWebStatus.Allocated;		
				case ServiceRequired:
					return SimpleWebStatus.ServiceRequired;
				case RoamingOffloadOnlyIsolated:
				case RoamingOffloadOnlyIncompatible:
					return SimpleWebStatus.OffloadRoaming;
				case EsimProvisioning:
					return SimpleWebStatus.EsimProvisioningConnected;
				case EsimProvisioningSuccess:
					return SimpleWebStatus.EsimProvisioningSuccess;
				case EsimProvisioningFailure:
					return SimpleWebStatus.EsimProvisioningFail;
				case MaintenanceRequired:
					return SimpleWebStatus.MaintenanceRequired;
				case Error:
				case FactoryResetRequestFailed:
				case AuthenticationFailure:
				case ShareableKeyError:
				case IncompatibleVersion:
				case DeviceShuttingDown:
				// Failure stages, and any session value added without a case, report Error.
				default:
					return SimpleWebStatus.Error;
				}

			case Remote:
				return remoteSimpleWebStatus;
					
			case LegacyUpgrade:
			default:
				return SimpleWebStatus.Error;
			}
		}
	}

	/**
	 * Replace the current download status, but only if there is one.
	 */
	public boolean amendDownloadStatus(DownloadStatus newDownloadStatus)
	{
		// Apart from copyFrom, downloadStatus is set only by setDownloadStatus and cleared by the
		// private session setter. A replacement therefore goes through setDownloadStatus, which
		// re-marks the session as Download and notifies the listener.
		synchronized(sync)
		{
			if (downloadStatus != null)
			{
				setDownloadStatus(newDownloadStatus);
				return true;
			}			
			return false;
		}
	}

	/**
	 * Returns null rather than 0 when no download detail is held, so callers can tell no download
	 * from 0 percent.
	 */
	public Integer getTotalPercentDownloaded() 
	{ 
		synchronized (sync)
		{
			return downloadStatus != null ? downloadStatus.getTotalPercentDone() : null;
		}
	}

	/**
	 * A null operator gives the unknown-operator text; otherwise the name goes through
	 * DeviceOperatorNames.
	 */
	private String readyForUseString(UiBundle.Accessor ui, String operator)
	{
		if (operator == null)
			return ui.getString(UiBundle.Key.DeviceStatusReadyForUseUnknown);
		else
			return ui.formatString(UiBundle.Key.DeviceStatusReadyForUse, DeviceOperatorNames.toString(operator, ui));
	}
	
	/**
	 * Static entry point for callers that may hold no status yet: a null status renders as the
	 * unknown text.
	 */
	public static String toString(DeviceStatus status, boolean recording, String notes, String operator, UiBundle.Accessor ui, boolean serviceRequired)
	{
		if (status == null)
			return ui.getString(UiBundle.Key.DeviceStatusUnknown);
		else
			return status.toString(ui, recording, notes, operator, serviceRequired);		
	}

	/**
	 * Resets only absent devices whose last update is older than expiry. Checking each case, only
	 * Disconnected with FactoryResetRequested, NewFirmwareBoot or RestartRequested reaches the
	 * reset; every other absent state maps to one of the skipped web statuses below.
	 */
	public void resetIfExpired(Instant expiry)
	{
		synchronized(sync)
		{
			if (!isDevicePresent())
			{
				switch(getSimpleWebStatus())
				{
				case Unknown:
				case InUse:
				case InUseConnected:
				case Deleted:
					// These statuses are never reset on expiry
					break;
				default:
					// Because devicePresent is false, this call always ends in
					// restoreDisconnectedStatus. The reason becomes null, so getSimpleWebStatus
					// turns Unknown and later calls leave the status alone.
					if (lastUpdate.isBefore(expiry))
						updateDisconnectedStatus(null, true, false, true);
				}
			}
		}
	}
}
