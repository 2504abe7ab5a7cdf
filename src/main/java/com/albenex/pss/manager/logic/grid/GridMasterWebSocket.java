/*
 * Serves as the master-side WebSocket for a grid peer (worker, boundary or standby): each incoming
 * message type has its JSON body decoded and is dispatched. Hello messages register a controller
 * with the active master logic only when this node is the DB master. Otherwise the peer is pointed
 * at the active master's address, or, for a standby, the connection is closed. Most later messages
 * are forwarded to the registered worker controller kept in `worker`, so they depend on a hello
 * having come first. A close or an error releases whichever worker or standby controller was
 * registered, and accept() sets the flag that lets keep-alive stats through.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.boundary.DeviceSession;
import com.albenex.pss.manager.boundary.DeviceSessionRegistry;
import com.albenex.pss.manager.logic.grid.dto.BoundaryAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryDeviceStatusMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryHelloMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryLookupDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryReadyMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryRegisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.BoundaryUnregisterDeviceMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckFileSpacesRespMsg;
import com.albenex.pss.manager.logic.grid.dto.CheckMasterGridWebUriResp;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockReqMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportResultMsg;
import com.albenex.pss.manager.logic.grid.dto.MasterKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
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
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.eclipse.jetty.websocket.api.Session;

public class GridMasterWebSocket extends GridWebSocket {

    private static final Log LOG = Log.makeLog();

    /**
     * Starts as "new" until a hello or accept() replaces it; besides logging, it is passed to
     * updateWorkerLiveStats, so it must be the accepted worker name by the time stats flow.
     */
    private String name = "new";

    /**
     * Set only by accept() and never cleared; it gates forwarding of keep-alive live stats but not
     * the keep-alive reply.
     */
    private boolean accepted;

    private GridLogic gridLogic;
    private GridActiveMasterLogic activeMasterLogic;
    /**
     * Null until a worker or boundary hello is handled on the DB master; the close and error
     * handlers release it only when set.
     */
    private GridWorkerController worker;

    /**
     * Set only by STANDBY_HELLO on the DB master; a socket can hold both a worker and a standby,
     * and both are released on close or error.
     */
    private GridStandbyMasterController standby;

    public GridMasterWebSocket(GridLogic gridLogic) {
        this.gridLogic = gridLogic;
        // Resolved once at construction, so every later call on this socket goes to the same
        // active-master logic instance.
        this.activeMasterLogic = gridLogic.masterLogic().activeMasterLogic();
    }

    /**
     * Releases both registered controllers with a "Websocket closed" reason; with neither set, a
     * close only logs.
     */
    public void onWebSocketClose(int statusCode, String reason) {
        LOG.info("WebSocket %s close %s", name, getStatsStr());
        if (worker != null) {
            activeMasterLogic.releaseWorker(worker, "Websocket closed");
        }
        if (standby != null) {
            activeMasterLogic.releaseStandby(standby, "Websocket closed");
        }
    }

    @Override
    public void onWebSocketConnect(Session session) {
        LOG.info("WebSocket %s connect", name);
        super.onWebSocketConnect(session);
    }

    @Override
    public void onWebSocketError(Throwable e) {
        // Also invoked directly from the hello handlers when decoding yields null, so this release
        // path can run without any transport error and without closing the session.
        LOG.error(e, "WebSocket %s error %s", name, getStatsStr());

        if (worker != null) {
            activeMasterLogic.releaseWorker(worker, "Websocket error");
        }
        if (standby != null) {
            activeMasterLogic.releaseStandby(standby, "Websocket error");
        }
    }

    @Override
    protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
        // Any message type without its own case falls to the default branch and goes to the base
        // class handler.
        switch (messageType) {
        // SLAVE_HELLO is treated exactly like WORKER_HELLO.
        case SLAVE_HELLO:
        case WORKER_HELLO:
            WorkerHelloMsg helloMsg = decodeJson(WorkerHelloMsg.class, bais);
            if (helloMsg == null) {
                onWebSocketError(new Error("No hello message"));
            } else if (gridLogic.isDbMaster()) {
                this.name = helloMsg.hostname;
                LOG.info("WebSocket %s got hello message %s", name, helloMsg);
                this.activeMasterLogic.storeLearnedWsAddressIfUnknown(helloMsg.masterWsAddress);
                this.worker = this.activeMasterLogic.registerWorker(this, helloMsg, false);
            } else {
                // Not the active master: point the worker at the active one, if known
                if (gridLogic.getActiveWsAddress() != null) {
                    // The reply carries only the active master's address, so the worker can
                    // reconnect there; if that address is unknown, nothing is sent and the
                    // connection stays open unregistered.
                    WorkerAcceptMsg acceptMsg = new WorkerAcceptMsg();
                    acceptMsg.activeWsAddress = gridLogic.getActiveWsAddress();
                    sendJson(GridMessageType.WORKER_ACCEPT, acceptMsg);
                }
            }
            break;
        case WORKER_READY:
            WorkerReadyMsg readyMsg = decodeJson(WorkerReadyMsg.class, bais);
            LOG.info("WebSocket %s got ready message %s", name, readyMsg);
            // The ready message goes straight to the controller from the earlier hello, which this
            // case relies on having been set.
            worker.ready(readyMsg);
            break;
        case WORKER_GOING:
            // WORKER_GOING and WORKER_STATUS are silently ignored when no worker has registered on
            // this socket.
            if (worker != null) {
                LOG.info("WebSocket %s got shutting down message", name);
                worker.shuttingDown();
            }
            break;
        case WORKER_STATUS:
            if (worker != null) {
                LOG.info("WebSocket %s got worker status message", name);
                worker.setWorkerStatus(decodeJson(WorkerStatusMsg.class, bais));
            }
            break;
        case KEEP_ALIVE:
            // Worker sends this regularly with updated stats
            WorkerKeepAliveMsg keepAliveMsg = decodeJson(WorkerKeepAliveMsg.class, bais);
            // An undecodable keep-alive gets no reply at all.
            if (keepAliveMsg != null) {
                if (accepted) { // only once the worker has been accepted
                    if (keepAliveMsg.liveStats != null) {
                        // The stats are recorded under the current name, and the processed-frame
                        // count is also pushed to the worker controller.
                        this.activeMasterLogic.updateWorkerLiveStats(this.name, keepAliveMsg.liveStats);
                        worker.setMediaFramesProcessed(keepAliveMsg.liveStats.mediaFramesProcessed); // pass up
                    }
                }

                // Allocation info is applied even before the worker is accepted, unlike the live
                // stats above.
                if (keepAliveMsg.rvalloc != null) {
                    ReplicatableVersionNumber.updateWorkerAllocationInfo(worker, keepAliveMsg.rvalloc, activeMasterLogic);
                }

                // Every decoded keep-alive is answered, accepted or not, with the current
                // allocation base, the same value accept() sends.
                MasterKeepAliveMsg mkam = new MasterKeepAliveMsg();
                mkam.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers(activeMasterLogic);
                sendJson(GridMessageType.MKEEP_ALIVE, mkam);
            }
            break;

        case VIDEO_ADDED:
            VideoAddedMsg msg = decodeJson(VideoAddedMsg.class, bais);
            // From here down to IMPORT_TASK_RESULT, each case decodes the body into its message
            // class and hands it to the registered worker controller.
            this.worker.videoFileAdded(msg.videoId);
            break;

        case MEDIA_QUERY:
            worker.processMediaResourceQuery(decodeJson(MediaQueryMsg.class, bais));
            break;

        case MEDIA_COOKIE_REQ:
            worker.processMediaSessionCookieSetupRequest(decodeJson(MediaSessionCookieSetupReqMsg.class, bais));
            break;

        case DOWNLOAD_REGISTER:
            worker.findDownloadRequest(decodeJson(DownloadFindOrRegisterMsg.class, bais));
            break;

        case DOWNLOAD_PAUSED:
            worker.downloadPaused(decodeJson(DownloadEventMsg.class, bais));
            break;

        case DOWNLOAD_ABANDONED:
            worker.downloadAbandoned(decodeJson(DownloadEventMsg.class, bais));
            break;

        case DOWNLOAD_COMPLETED:
            worker.downloadCompleted(decodeJson(DownloadEventMsg.class, bais));
            break;

        case DOWNLOAD_PROGRESS:
            worker.downloadProgress(decodeJson(DownloadEventMsg.class, bais));
            break;

        case EXPORT_PROGRESS:
            worker.exportProgress(decodeJson(ExportMsg.class, bais));
            break;

        case EXPORT_FINISHED:
            worker.exportFinished(decodeJson(ExportMsg.class, bais));
            break;

        case FILE_LOCK_REQ:
            worker.fileLockRequest(decodeJson(FileLockReqMsg.class, bais));
            break;

        case FILE_LOCK_CLOSE:
            worker.fileLockClose(decodeJson(FileLockReqMsg.class, bais));
            break;

        case FILE_LOCK_UPGRADE:
            worker.fileLockUpgrade(decodeJson(FileLockReqMsg.class, bais));
            break;

        case CHECK_FILE_SPACES_RESP:
            worker.fileSpaceCheckComplete(decodeJson(CheckFileSpacesRespMsg.class, bais));
            break;

        case CHECK_MASTER_GRID_WEB_URI_RESP:
            worker.masterGridWebUriCheckComplete(decodeJson(CheckMasterGridWebUriResp.class, bais));
            break;

        case VERIFY_WORKER_CONFIG:
            // Tell the worker whether grid workers are allowed and which master this is
            VerifyWorkerResponseMsg rmsg = new VerifyWorkerResponseMsg();
            // Answered without decoding a request body and without needing a registered worker, so
            // it works before any hello.
            rmsg.gridWorkersAllowed = this.activeMasterLogic.isGridEnabled();
            rmsg.masterId = gridLogic.getMasterId();
            sendJson(GridMessageType.VERIFY_WORKER_CONFIG_RESP, rmsg);
            break;

        case STARTUP_ERROR:
            // The error is stored on the worker before it is logged.
            WorkerStartUpErrorMsg startUpMsg = decodeJson(WorkerStartUpErrorMsg.class, bais);
            worker.setError(startUpMsg.result);
            LOG.error("WebSocket got error message: %s", startUpMsg.result);
            break;

        case CONVERT_TO_MASTER_VERIFY_RESP:
            ConvertToMasterRespMsg resp = decodeJson(ConvertToMasterRespMsg.class, bais);
            worker.handleWorkerConvertToMasterVerifyResponse(resp);
            break;

        case IMPORT_TASK_RESULT:
            worker.importTaskFinished(decodeJson(ImportResultMsg.class, bais));
            break;
        case STANDBY_HELLO:
            // Unlike worker hellos, a non-master does not redirect a standby but closes the
            // connection.
            StandbyHelloMsg hello = decodeJson(StandbyHelloMsg.class, bais);
            if (gridLogic.isDbMaster()) {
                standby = this.activeMasterLogic.registerStandby(hello, this);
            } else {
                close("not active");
            }
            break;
        // CHECKIN_DEVICE is routed along with the others, but handleBoundaryMessage has no case
        // for it.
        case BOUNDARY_HELLO:
        case BOUNDARY_READY:
        case BOUNDARY_REGISTER_DEVICE:
        case BOUNDARY_CHECKIN_DEVICE:
        case BOUNDARY_LOOKUP_DEVICE:
        case BOUNDARY_UNREGISTER_DEVICE:
            handleBoundaryMessage(messageType, bais);
            break;
        default:
            super.handleMessage(messageType, bais);
            break;
        }
    }

    /**
     * Sends the acceptance that completes a worker or boundary handshake and switches this socket
     * into accepted mode for keep-alive stats.
     */
    public void accept(WorkerConfig config, WorkerBehaviourConfig behaviour, WorkerLicenceState licence) {
        LOG.info("WebSocket %s (%s) sending accept message", behaviour.workerName, name);
        // From now on, logs and live-stats updates use the configured worker name instead of the
        // hostname from the hello.
        this.name = behaviour.workerName;
        accepted = true;
        WorkerAcceptMsg msg = new WorkerAcceptMsg();
        msg.success = true;
        msg.config = config;
        msg.behaviour = behaviour;
        msg.licence = licence;
        msg.rvnAllocateNumberBase = ReplicatableVersionNumber.getAllocateBaseForWorkers(activeMasterLogic);

        // Default connect addresses
        msg.masterConnectAddresses = new ArrayList<>(this.activeMasterLogic.getWsAddresses());

        // One message object serves both peer kinds; only the message type differs, chosen by
        // behaviour.isBoundary.
        sendJson(behaviour.isBoundary ? GridMessageType.BOUNDARY_ACCEPT : GridMessageType.WORKER_ACCEPT, msg);

        // Active workers keep the session's existing idle timeout; only inactive ones are cut to
        // 45000 ms.
        if (!behaviour.active) {
            // Inactive workers get a 45 second idle timeout
            session.setIdleTimeout(45000L);
        }
    }

    public void close(String reason) {
        LOG.info("WebSocket %s closing %s", name, reason);
        // The reason is logged but not sent to the peer; Jetty then calls onWebSocketClose, which
        // releases any registered controllers.
        session.close();
    }

    private void handleBoundaryMessage(GridMessageType messageType, ByteArrayInputStream bais) {
        DeviceSessionRegistry deviceSessionRegistry = gridLogic.getDeviceSessionRegistry();
        // Built empty up front, so replies leave serviceInstanceId unset unless a device session
        // already exists.
        BoundaryDeviceStatusMsg deviceStatusMsg = new BoundaryDeviceStatusMsg();
        switch (messageType) {
            case BOUNDARY_HELLO:
                BoundaryHelloMsg helloMsg = decodeJson(BoundaryHelloMsg.class, bais);
                if (helloMsg == null) {
                    onWebSocketError(new Error("No hello message"));
                } else if (gridLogic.isDbMaster()) {
                    this.name = helloMsg.hostname;
                    LOG.info("WebSocket %s received BOUNDARY_HELLO message %s", name, helloMsg);
                    this.activeMasterLogic.storeLearnedWsAddressIfUnknown(helloMsg.masterWsAddress);
                    // The true flag registers the peer as a boundary.
                    this.worker = this.activeMasterLogic.registerWorker(this, helloMsg, true);
                } else {
                    // Not the active master: point the boundary at the active one, if known
                    if (gridLogic.getActiveWsAddress() != null) {
                        BoundaryAcceptMsg acceptMsg = new BoundaryAcceptMsg();
                        acceptMsg.activeWsAddress = gridLogic.getActiveWsAddress();
                        sendJson(GridMessageType.BOUNDARY_ACCEPT, acceptMsg);
                    }
                }
                break;
            case BOUNDARY_READY:
                BoundaryReadyMsg readyMsg = decodeJson(BoundaryReadyMsg.class, bais);
                LOG.info("WebSocket %s received BOUNDARY_READY message %s", name, readyMsg);
                // Like WORKER_READY, this relies on a preceding BOUNDARY_HELLO having set worker.
                worker.ready(readyMsg);
                break;
            case BOUNDARY_REGISTER_DEVICE:
                BoundaryRegisterDeviceMsg registerDeviceMsg = decodeJson(BoundaryRegisterDeviceMsg.class, bais);
                LOG.info("WebSocket %s received BOUNDARY_REGISTER_DEVICE message %s", name, registerDeviceMsg);
                // Locking the registry makes find-then-register one step among callers that lock
                // the same object, so two registrations for one serial cannot both create
                // sessions.
                synchronized (deviceSessionRegistry) {
                    DeviceSession deviceSession = deviceSessionRegistry.find(registerDeviceMsg.serialNumber);
                    // Only an unknown serial is registered, and its reply has no instance id. For
                    // a known serial the existing session is kept and its instance id is returned.
                    // Example: a serial registered by instance A and then by instance B returns A
                    // to B.
                    if (deviceSession == null) {
                        deviceSession = new DeviceSession(registerDeviceMsg.serviceInstanceId, registerDeviceMsg.serialNumber, registerDeviceMsg.deviceId);
                        deviceSessionRegistry.register(deviceSession);
                    } else {
                        deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
                    }
                }
                LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", name, deviceStatusMsg);
                sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
                break;
            case BOUNDARY_LOOKUP_DEVICE:
                BoundaryLookupDeviceMsg lookupDeviceMsg = decodeJson(BoundaryLookupDeviceMsg.class, bais);
                LOG.info("WebSocket %s received BOUNDARY_LOOKUP_DEVICE message %s", name, lookupDeviceMsg);
                // An unknown serial gives a status reply with serviceInstanceId unset.
                DeviceSession deviceSession = deviceSessionRegistry.find(lookupDeviceMsg.serialNumber);
                if (deviceSession != null) {
                    deviceStatusMsg.serviceInstanceId = deviceSession.getServiceInstanceId();
                }
                LOG.info("WebSocket %s is sending BOUNDARY_DEVICE_STATUS message %s...", name, deviceStatusMsg);
                sendJson(GridMessageType.BOUNDARY_DEVICE_STATUS, deviceStatusMsg);
                break;
            case BOUNDARY_UNREGISTER_DEVICE:
                BoundaryUnregisterDeviceMsg unregisterDeviceMsg = decodeJson(BoundaryUnregisterDeviceMsg.class, bais);
                LOG.info("WebSocket %s received BOUNDARY_UNREGISTER_DEVICE message %s", name, unregisterDeviceMsg);
                // No status reply is sent for an unregister.
                deviceSessionRegistry.unregister(unregisterDeviceMsg.serialNumber);
                break;
            // CHECKIN_DEVICE ends here, so it is accepted but produces no action and no reply.
            default:
                // Do nothing
                break;
        }
    }

}
