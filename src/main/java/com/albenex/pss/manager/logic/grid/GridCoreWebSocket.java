/*
 * Core-side endpoint for one incoming grid connection. The first hello decides the connection's
 * role. On the DB core a worker or boundary hello registers a worker controller and a standby
 * hello registers a standby; on any other core, worker and boundary hellos get an accept pointing
 * at the active address, and standby hellos are refused. Later messages are decoded from JSON and
 * passed to the registered worker controller. Keep-alives are timestamped and answered with the
 * current allocation base, and accept sends the worker its configuration. On close or error, any
 * worker or standby that was registered is released back to activeCoreLogic.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.boundary.BoundaryServiceError;
import com.albenex.pss.manager.boundary.DeviceSession;
import com.albenex.pss.manager.boundary.DeviceSessionRegistry;
import com.albenex.pss.manager.logic.grid.dto.BoundaryAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryDeviceStatusMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryEnabledDeviceOperations;
import com.albenex.pss.manager.logic.grid.dto.BoundaryErrorMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryLookupDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryRegisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryUnregisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckMasterGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.DeviceLockMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusReqMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobReq;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.VideoAddedMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerConfig;
import com.albenex.pss.manager.logic.grid.dto.WorkerHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.logic.grid.dto.WorkerReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStartUpErrorMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;

public class GridCoreWebSocket extends GridWebSocket
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Used only in log lines. It starts as "new", becomes the hello's hostname, and then becomes
	 * the configured workerName once accept runs.
	 */
	private String name = "new";
	/**
	 * Set only by accept; until then, keep-alive live stats are not forwarded.
	 */
	private boolean accepted;
	private InitSettings initSettings;
	private GridLogic gridLogic;
	private GridActiveCoreLogic activeCoreLogic;
	private GridWorkerController worker;
	private GridStandbyCoreController standby;
	/**
	 * Stays null until the first decoded keep-alive. The error handler uses it to report how long
	 * ago the last beat arrived.
	 */
	private Instant lastKeepAliveReceivedOn;

	public GridCoreWebSocket( InitSettings initSettings, GridLogic gridLogic )
	{
		this.initSettings = initSettings;
		this.gridLogic = gridLogic;
		// Captured once at construction. VERIFY_WORKER_CONFIG treats a null value as meaning grid
		// workers are allowed.
		this.activeCoreLogic = gridLogic.coreLogic().activeCoreLogic();
	}


	public void onWebSocketClose( int statusCode, String reason )
	{
		LOG.info( "WebSocket %s close %s", name, this.getStatsStr() );

		// Each role this connection registered is handed back to the active core logic, with the
		// close given as the reason.
		if ( worker != null )
		{
			activeCoreLogic.releaseWorker( worker, "Websocket closed" );
		}
		if ( standby != null )
		{
			activeCoreLogic.releaseStandby( standby, "Websocket closed" );
		}
	}


	@Override
	public void onWebSocketOpen( Session session )
	{
		LOG.info( "WebSocket %s open", name );
		super.onWebSocketOpen( session );
	}


	@Override
	public void onWebSocketError( Throwable e )
	{
		LOG.error( e, "WebSocket %s error %s", name, this.getStatsStr() );

		// The extra diagnostics are logged only for boundary-service workers. For example, a last
		// beat at epoch second 1000 and an error at 1030 logs 30 seconds.
		if ( this.worker != null && this.worker.isBoundaryService() )
		{
			if ( lastKeepAliveReceivedOn != null )
			{
				LOG.info( "WebSocket %s received last KEEP_ALIVE %d seconds ago", name, Instant.now().getEpochSecond() - lastKeepAliveReceivedOn.getEpochSecond() );
			}
			else
			{
				LOG.info( "WebSocket %s has not received any KEEP_ALIVE yet", name );
			}
		}

		// release worker if acquired
		if ( worker != null )
		{
			activeCoreLogic.releaseWorker( worker, "Websocket error" );
		}
		// release standby if acquired
		if ( standby != null )
		{
			activeCoreLogic.releaseStandby( standby, "Websocket error" );
		}
	}


	@Override
	protected void handleMessage( GridMessageType messageType, ByteBuffer buffer )
	{
		switch ( messageType )
		{
		case KEEP_ALIVE:
			WorkerKeepAliveMsg keepAliveMsg = decodeJson( WorkerKeepAliveMsg.class, buffer );
			// An undecodable keep-alive is dropped without updating the timestamp and without
			// sending a reply.
			if ( keepAliveMsg != null )
			{
				if ( this.lastKeepAliveReceivedOn == null )
				{
					LOG.info( "WebSocket activated exchange of KEEP_ALIVE messages with %s", name );
				}
				this.lastKeepAliveReceivedOn = Instant.now();
				// Live stats are forwarded, and the frame count is copied to the worker, only
				// after accept has run.
				if ( accepted )
				{
					if ( keepAliveMsg.liveStats != null )
					{
						activeCoreLogic.updateWorkerLiveStats( keepAliveMsg.liveStats );
						worker.setMediaFramesProcessed(keepAliveMsg.liveStats.mediaFramesProcessed);
					}
				}
				// Allocation info is applied whenever it is present, whether or not accept has
				// run.
				if ( keepAliveMsg.rvalloc != null )
				{
					ReplicatableVersionNumber.updateWorkerAllocationInfo( worker, keepAliveMsg.rvalloc, activeCoreLogic );
				}

				// Every decoded keep-alive gets an MKEEP_ALIVE reply carrying the current allocate
				// base for workers.
				CoreKeepAliveMsg response = new CoreKeepAliveMsg();
				response.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers( activeCoreLogic );
				sendJson( GridMessageType.MKEEP_ALIVE, response );
			}
			break;
		case WORKER_HELLO:
		// Slave and worker hellos are handled in the same way.
		case SLAVE_HELLO:
			WorkerHelloMsg helloMsg = decodeJson( WorkerHelloMsg.class, buffer );
			if ( helloMsg == null )
			{
				// A missing hello goes through the error handler, which logs and releases any
				// registered role; the connection is not closed here.
				onWebSocketError( new Error( "No hello message" ) );
			}
			else
			{
				// Only the DB core registers workers. Other cores answer with a WORKER_ACCEPT
				// carrying the active address, or send nothing if that address is unknown.
				if ( gridLogic.isDbCore() )
				{
					name = helloMsg.hostname;
					LOG.info( "WebSocket %s got hello message %s", name, helloMsg );

					activeCoreLogic.storeLearnedWsAddressIfUnknownAndNonNull( helloMsg.coreWsAddress );

					// false marks a normal worker; the boundary hello passes true.
					worker = activeCoreLogic.registerWorker( this, helloMsg, false );
				}
				else
				{
					String activeWsAddress = gridLogic.getActiveWsAddress();
					if ( activeWsAddress != null )
					{
						WorkerAcceptMsg acceptMsg = new WorkerAcceptMsg();
						acceptMsg.activeWsAddress = gridLogic.getActiveWsAddress();
						sendJson( GridMessageType.WORKER_ACCEPT, acceptMsg );
					}
				}
			}
			break;
		case WORKER_READY:
			WorkerReadyMsg readyMsg = decodeJson( WorkerReadyMsg.class, buffer );
			LOG.info( "WebSocket %s got ready message %s", name, readyMsg );
			// This case and most of the cases after it call worker directly, so they expect an
			// earlier hello to have registered one. Only WORKER_GOING and WORKER_STATUS check for
			// null.
			worker.ready( readyMsg );
			break;
		case WORKER_GOING:
			if ( worker != null )
			{
				LOG.info( "WebSocket %s got shutting down message", name );
				worker.shuttingDown();
			}
			break;
		case WORKER_STATUS:
			if ( worker != null )
			{
				LOG.info( "WebSocket %s got worker status message", name );
				worker.setWorkerStatus( decodeJson( WorkerStatusMsg.class, buffer ) );
			}
			break;
		case VIDEO_ADDED:
			VideoAddedMsg msg = decodeJson( VideoAddedMsg.class, buffer );
			worker.videoFileAdded( msg.videoId );
			break;
		case MEDIA_QUERY:
			worker.processMediaResourceQuery( decodeJson( MediaQueryMsg.class, buffer ) );
			break;
		case MEDIA_COOKIE_REQ:
			worker.processMediaSessionCookieSetupRequest( decodeJson( MediaSessionCookieSetupReqMsg.class, buffer ) );
			break;
		case DOWNLOAD_REGISTER:
			worker.findDownloadRequest( decodeJson( DownloadFindOrRegisterMsg.class, buffer ) );
			break;
		case DOWNLOAD_PAUSED:
			worker.downloadPaused( decodeJson( DownloadEventMsg.class, buffer ) );
			break;
		case DOWNLOAD_ABANDONED:
			worker.downloadAbandoned( decodeJson( DownloadEventMsg.class, buffer ) );
			break;
		case DOWNLOAD_COMPLETED:
			worker.downloadCompleted( decodeJson( DownloadEventMsg.class, buffer ) );
			break;
		case DOWNLOAD_PROGRESS:
			worker.downloadProgress( decodeJson( DownloadEventMsg.class, buffer ) );
			break;
		case EXPORT_PROGRESS:
			worker.exportProgress( decodeJson( ExportMsg.class, buffer ) );
			break;
		case EXPORT_FINISHED:
			worker.exportFinished( decodeJson( ExportMsg.class, buffer ) );
			break;
		case DEV_LOCK:
			worker.deviceLockRequest( decodeJson( DeviceLockMsg.class, buffer ) );
			break;
		case DEV_LOCK_RELEASE:
			worker.deviceLockRelease( decodeJson( DeviceLockMsg.class, buffer ) );
			break;
		case FILE_LOCK_REQ:
			worker.fileLockRequest( decodeJson( FileLockReqMsg.class, buffer ) );
			break;
		case FILE_LOCK_CLOSE:
			worker.fileLockClose( decodeJson( FileLockReqMsg.class, buffer ) );
			break;
		case FILE_LOCK_UPGRADE:
			worker.fileLockUpgrade( decodeJson( FileLockReqMsg.class, buffer ) );
			break;
		case CHECK_FILE_SPACES_RESP:
			worker.fileSpaceCheckComplete( decodeJson( CheckFileSpacesRespMsg.class, buffer ) );
			break;
		case CHECK_CORE_GRID_WEB_URI_RESP:
			worker.coreGridWebUriCheckComplete( decodeJson( CheckMasterGridWebUriResp.class, buffer ) );
			break;
		case VERIFY_WORKER_CONFIG:
			VerifyWorkerResponseMsg resp = new VerifyWorkerResponseMsg();
			// The reply is built from this core's own state and not from the request content.
			resp.gridWorkersAllowed = activeCoreLogic == null || activeCoreLogic.isGridEnabled();
			resp.coreId = gridLogic.getCoreId();
			sendJson( GridMessageType.VERIFY_WORKER_CONFIG_RESP, resp );
			break;
		case STARTUP_ERROR:
			WorkerStartUpErrorMsg startUpMsg = decodeJson( WorkerStartUpErrorMsg.class, buffer );
			// The start-up error is recorded on the worker controller before it is logged.
			worker.setError( startUpMsg.result );
			LOG.error( "WebSocket got error message: %s", startUpMsg.result );
			break;
		case CONVERT_TO_CORE_VERIFY_RESP:
			ConvertToMasterRespMsg response = decodeJson( ConvertToMasterRespMsg.class, buffer );
			worker.handleWorkerConvertToCoreVerifyResponse( response );
			break;
		case IMPORT_TASK_RESULT:
			worker.importTaskFinished( decodeJson( ImportResultMsg.class, buffer ) );
			break;
		case SCRAMBLE_KEY_REQ:
			worker.processScrambleKeyRequest( decodeJson( ScrambleKeyReqMsg.class, buffer ));
			break;
		case DESCRAMBLE_DATA_REQ:
			worker.processDescrambleDataRequest(decodeJson(ScrambledDataReqMsg.class, buffer));
			break;
		case SCRAMBLE_DATA_REQ:
			worker.processScrambleDataRequest(decodeJson(ScrambledDataReqMsg.class, buffer));
			break;
		case NEW_SCRAMBLE_KEY_REQ:
			worker.processNewScrambleKeyRequest( decodeJson( NewScrambleKeyReqMsg.class, buffer ));
			break;
		case UPDATE_EXPORT_REQ:
			worker.processExportJobUpdate( decodeJson( UpdateExportJobReq.class, buffer ) );
			break;
		case UPDATE_CLIP_EXPORT_STATUS_REQ:
			worker.processClipExportStatusUpdate( decodeJson( UpdateClipExportStatusReqMsg.class, buffer ) );
			break;
		case TRANSCRIPT_JOB_UPDATE_REQ:
			worker.processTranscriptJobUpdate( decodeJson( TranscriptJobUpdateReqMsg.class, buffer ) );
			break;
		case STANDBY_HELLO:
			StandbyHelloMsg hello = decodeJson( StandbyHelloMsg.class, buffer );
			// A standby is registered only on the DB core; on any other core the connection is
			// closed, and the reason is only logged.
			if ( gridLogic.isDbCore() )
			{
				standby = activeCoreLogic.registerStandby( hello, this );
			}
			else
			{
				// refuse
				close( "not active" );
			}
			break;
		case BOUNDARY_HELLO:
		case BOUNDARY_READY:
		case BOUNDARY_REGISTER_DEVICE:
		case BOUNDARY_CHECKIN_DEVICE:
		case BOUNDARY_LOOKUP_DEVICE:
		case BOUNDARY_UNREGISTER_DEVICE:
		case BOUNDARY_ERROR:
			// All seven boundary message types go to the boundary helper.
			handleBoundaryMessage(messageType, buffer);
			break;
		default:
			// Any other type falls through to the base class handler.
			super.handleMessage( messageType, buffer );
		}
	}

	/**
	 * Sends the accept reply to a worker or boundary service. The boundary variant adds device
	 * operation flags, VDS status, the isolation flag, RFID config, the admin password hash and
	 * the group key. If fetching the hash or the key throws, the error is logged, that field is
	 * left unset and the accept is still sent.
	 */
	public void accept( WorkerConfig config, WorkerBehaviourConfig behaviour, WorkerLicenceState licence, boolean isBoundary, VdsStatus vdsStatus )
	{
		LOG.info( "WebSocket %s (%s) sending accept message", behaviour.workerName, name );
		// From here on, log lines use the configured worker name instead of the hostname.
		name = behaviour.workerName;
		accepted = true;

		// message for boundary can have an extra data...
		WorkerAcceptMsg msg;
		if(isBoundary) {
			BoundaryAcceptMsg boundaryAccept = new BoundaryAcceptMsg();
			// This worker is the BoundaryService; the settings from this core will be forwarded to it
			boundaryAccept.enabledDeviceOperations = new BoundaryEnabledDeviceOperations(
					initSettings.isBoundaryServiceConfigurationDownloadEnabled(),
					initSettings.isBoundaryServiceFirmwareUpgradeEnabled() );
			boundaryAccept.vdsStatus = vdsStatus;
			// The isolation flag is copied out of vdsStatus, so vdsStatus must be non-null for
			// boundary accepts.
			boundaryAccept.isIsolated = vdsStatus.isIsolated();
			boundaryAccept.rfidConfig = initSettings.getLegacyRfidConfig();

			try
			{
				boundaryAccept.vehicleAdminPasswordMD5Hash = activeCoreLogic.getVehicleAdminPasswordHash();
			}
			catch (Exception e)
			{
				LOG.error( e, "Failed to get vehicle admin password");
			}
			try
			{
				boundaryAccept.parGroupKey = gridLogic.getSettingsLogic().getParGroupKey();
			}
			catch (Exception e)
			{
				LOG.error( e, "Failed to get decrypted ParGroupKey" );
			}
			msg = boundaryAccept;
		} else {
			msg = new WorkerAcceptMsg();
		}
		msg.success = true;
		msg.config = config;
		msg.behaviour = behaviour;
		msg.licence = licence;
		// The allocate base and the core's connect addresses are filled for both variants; the
		// addresses are copied into a new list.
		msg.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers( activeCoreLogic );
		msg.coreConnectAddresses = new ArrayList<>( activeCoreLogic.getWsAddresses() );

		// The message type sent follows isBoundary, matching the accept class chosen above.
		sendJson( isBoundary ? GridMessageType.BOUNDARY_ACCEPT : GridMessageType.WORKER_ACCEPT, msg );

		// Inactive workers get a 45-second idle timeout. Active workers keep the session's
		// existing timeout.
		if ( ! behaviour.active )
		{
			session.setIdleTimeout( Duration.ofMillis(45_000) );
		}
	}

	public void close( String reason )
	{
		LOG.info( "WebSocket %s closing %s", name, reason );
		// The reason is written only to the log; the session is closed without passing it to the
		// peer.
		session.close(); // TODO reason
	}

	/**
	 * Boundary helper methods
	 */
	private void handleBoundaryMessage(GridMessageType messageType, ByteBuffer buffer)
	{
		// One status message is created up front and filled in by each case that replies. Cases
		// that do not reply leave it unused.
		DeviceSessionRegistry deviceSessionRegistry = this.gridLogic.getDeviceSessionRegistry();
		BoundaryDeviceStatusMsg deviceStatusMsg = new BoundaryDeviceStatusMsg();

		switch (messageType)
		{
		// This follows the worker hello, but it registers the worker as a boundary service. Its
		// redirect also carries the enabled device operations.
		case BOUNDARY_HELLO:
		{
			BoundaryHelloMsg helloMsg = decodeJson(BoundaryHelloMsg.class, buffer);
			if (helloMsg == null)
			{
				onWebSocketError(new Error("No hello message"));
			}
			else
			{
				if (this.gridLogic.isDbCore())
				{
					this.name = helloMsg.hostname;
					LOG.info("WebSocket %s received BOUNDARY_HELLO message %s", this.name, helloMsg);
					this.activeCoreLogic.storeLearnedWsAddressIfUnknownAndNonNull(helloMsg.coreWsAddress);
					this.worker = this.activeCoreLogic.registerWorker(this, helloMsg, true);
				}
				else
				{
					String activeWsAddress = this.gridLogic.getActiveWsAddress();
					if (activeWsAddress != null)
					{
						BoundaryAcceptMsg acceptMsg = new BoundaryAcceptMsg();
						acceptMsg.activeWsAddress = this.gridLogic.getActiveWsAddress();
						acceptMsg.enabledDeviceOperations = new BoundaryEnabledDeviceOperations(
								this.initSettings.isBoundaryServiceConfigurationDownloadEnabled(),
								this.initSettings.isBoundaryServiceFirmwareUpgradeEnabled());
						sendJson(GridMessageType.BOUNDARY_ACCEPT, acceptMsg);
					}
				}
			}
			break;
		}

		case BOUNDARY_READY:
		{
			BoundaryReadyMsg readyMsg = decodeJson(BoundaryReadyMsg.class, buffer);
			LOG.info("WebSocket %s received BOUNDARY_READY message %s", this.name, readyMsg);
			// This expects worker to have been set by an earlier BOUNDARY_HELLO.
			this.worker.ready(readyMsg);
			break;
		}

		case BOUNDARY_REGISTER_DEVICE:
		{
			BoundaryRegisterDeviceMsg registerDeviceMsg = decodeJson(BoundaryRegisterDeviceMsg.class, buffer);
			LOG.info("WebSocket %s received BOUNDARY_REGISTER_DEVICE message %s", this.name, registerDeviceMsg);
			String did = null;
			// Device sessions are keyed by serial number. An unknown serial is reconciled to a did
			// through gridLogic and is registered only if a did is found.
			DeviceSession deviceSession = deviceSessionRegistry.find(registerDeviceMsg.serialNumber);
			if (deviceSession == null)
			{
				// reconcile the device
				did = this.gridLogic.reconcileBoundaryDeviceToDid(registerDeviceMsg.type,
						registerDeviceMsg.serialNumber, registerDeviceMsg.deviceName);
				if (did != null)
				{
					deviceSession = new DeviceSession(registerDeviceMsg.serviceInstanceId,
							registerDeviceMsg.serialNumber, registerDeviceMsg.deviceId, did);
					// register the newly found device
					deviceSessionRegistry.register(deviceSession);
				}
				else
				{
					// The device is not registered, but a status reply is still sent below with a
					// null did.
					LOG.info("Unable to reconcile Did for device '%s'", registerDeviceMsg.serialNumber);
				}
			}
			else
			{
				// NOTE: we assume that the device cannot be
				// re-registered with a different serviceInstanceId nor
				// a different did
				did = deviceSession.getDid();
				// A known device reuses its stored did and service instance id. A newly registered
				// device's reply leaves serviceInstanceId unset.
				deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
			}
			deviceStatusMsg.did = did;
			deviceStatusMsg.serialNumber = registerDeviceMsg.serialNumber;
			deviceStatusMsg.deviceId = registerDeviceMsg.deviceId;
			LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", this.name, deviceStatusMsg);
			sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
			break;
		}

		case BOUNDARY_LOOKUP_DEVICE:
		{
			BoundaryLookupDeviceMsg lookupDeviceMsg = decodeJson(BoundaryLookupDeviceMsg.class, buffer);
			LOG.info("WebSocket %s received BOUNDARY_LOOKUP_DEVICE message %s", this.name, lookupDeviceMsg);
			DeviceSession deviceSession = deviceSessionRegistry.find(lookupDeviceMsg.serialNumber);
			// A lookup fills only serviceInstanceId. The did, serial and device id stay unset, and
			// everything is empty when the serial is unknown.
			if (deviceSession != null)
			{
				deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
			}
			LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", this.name, deviceStatusMsg);
			sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
			break;
		}

		case BOUNDARY_UNREGISTER_DEVICE:
		{
			BoundaryUnregisterDeviceMsg unregisterDeviceMsg = decodeJson(BoundaryUnregisterDeviceMsg.class, buffer);
			LOG.info("WebSocket %s received BOUNDARY_UNREGISTER_DEVICE message %s", this.name, unregisterDeviceMsg);
			// Removal is by serial number, and no reply is sent.
			deviceSessionRegistry.unregister(unregisterDeviceMsg.serialNumber);
			break;
		}

		case BOUNDARY_ERROR:
		{
			BoundaryErrorMsg errorMsg;
			// A decode failure and a null result are both replaced by a generic UnknownError, so
			// handleErrorFromGrid is always given a message.
			try
			{
				errorMsg = decodeJson(BoundaryErrorMsg.class, buffer);
				LOG.info("WebSocket %s received BOUNDARY_ERROR message %s", this.name, errorMsg);
			}
			catch (Throwable t)
			{
				LOG.error(t, "WebSocket %s failed while decoding BOUNDARY_ERROR message", this.name);
				errorMsg = new BoundaryErrorMsg(
						BoundaryServiceError.UnknownError,
						"Failed to decode error from boundary service");
			}
			if (errorMsg == null)
			{
				errorMsg = new BoundaryErrorMsg(
						BoundaryServiceError.UnknownError,
						"Failed to decode error from boundary service");
			}
			this.gridLogic.coreLogic().getBoundaryService().handleErrorFromGrid(errorMsg.errorType, errorMsg.errorDetails);
			break;
		}

		// The caller routes only the seven boundary types here, so any other type is ignored.
		default:
			break;
		}
	}

}
