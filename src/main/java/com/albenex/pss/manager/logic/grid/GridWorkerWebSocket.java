/*
 * Worker side of a grid connection to a core. On open it stores the session, starts the state
 * replicator thread and sends WORKER_HELLO. Each incoming message type is decoded to its DTO and
 * passed to a worker logic component, or to the settings or licence logic. Types not handled here
 * go to the superclass. setInactive lengthens both the session idle timeout and the keep-alive
 * interval for standby.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.ConfigChangeMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterMsg;
import com.albenex.pss.manager.logic.grid.dto.ConvertToMasterVerifyMsg;
import com.albenex.pss.manager.logic.grid.dto.CoreKeepAliveMsg;
import com.albenex.pss.manager.logic.grid.dto.DeviceLockMsg;
import com.albenex.pss.manager.logic.grid.dto.MasterListUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ExportMsg;
import com.albenex.pss.manager.logic.grid.dto.FileLockRespMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.ImportTaskMsg;
import com.albenex.pss.manager.logic.grid.dto.LicenceStateMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.logic.grid.dto.SimpleGridReqMsg;
import com.albenex.pss.manager.logic.grid.dto.TranscriptJobUpdateRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateClipExportStatusRespMsg;
import com.albenex.pss.manager.logic.grid.dto.UpdateExportJobResp;
import com.albenex.pss.manager.logic.grid.dto.WorkerAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.WorkerBehaviourConfig;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.eclipse.jetty.websocket.api.Session;

public class GridWorkerWebSocket extends GridConnectToCoreSocket {

    /**
     * Called on the receiving thread with the decoded WORKER_ACCEPT message.
     */
    public interface AcceptedCallback {
        void accepted(GridWorkerWebSocket socket, WorkerAcceptMsg acceptMsg);
    }

    private static final Log LOG = Log.makeLog();

    private final GridWorkerLogic workerLogic;
    private final AcceptedCallback acceptedCallback;
    /**
     * Set in onWebSocketOpen, so setInactive requires the connection to have opened first.
     */
    private GridWorkerStateReplicator stateReplicator;

    public GridWorkerWebSocket(Logic logic, GridLogic gridLogic, GridWorkerLogic workerLogic, String wsAddress, AcceptedCallback acceptedCallback, ClosedCallback closedCallback) {
        super(logic, gridLogic, closedCallback, wsAddress);
        this.workerLogic = workerLogic;
        this.acceptedCallback = acceptedCallback;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        LOG.info("WebSocket connect");
        // Called first so the session is stored before the replicator and the hello send use it.
        super.onWebSocketOpen(session);
        // The replicator is registered and started before the hello is sent, so status changes
        // from then on are forwarded.
        startConnectionReplicator();
        sendJson(GridMessageType.WORKER_HELLO, workerLogic.getWorkerHelloMessage(wsAddress));
    }

    @Override
    protected void handleMessage(GridMessageType messageType, ByteBuffer buffer) {
        switch (messageType) {
        case WORKER_ACCEPT:
            WorkerAcceptMsg acceptMsg = decodeJson(WorkerAcceptMsg.class, buffer);
            acceptedCallback.accepted(this, acceptMsg);
            break;
        case MEDIA_QUERY_RESP:
            workerLogic.getWorkerMediaResourceStore().handleResponse(decodeJson(MediaQueryRespMsg.class, buffer));
            break;
        case MEDIA_SESSION_GONE:
            // The body is a bare JSON number, decoded as an Integer.
            workerLogic.getWorkerMediaResourceStore().sessionGone(decodeJson(Integer.class, buffer));
            break;
        case MEDIA_COOKIE_RESP:
            workerLogic.getWorkerMediaCookieSetupManager().handleResponse(decodeJson(MediaSessionCookieSetupRespMsg.class, buffer));
            break;
        case FS_CONFIG_CHANGED:
            // This message has no body to decode; the settings logic is just told that the core
            // changed.
            logic.settingsLogic().fsConfigUpdatedOnGridCore();
            break;
        case SETTINGS_CHANGED:
            logic.settingsLogic().settingsUpdatedOnGridCore(decodeJson(ConfigChangeMsg.class, buffer));
            break;
        case DOWNLOAD_REGISTER_RESP:
            workerLogic.getWorkerDownloadRequestRegistry().handleRegisterResponse(decodeJson(DownloadFindOrRegisterRespMsg.class, buffer));
            break;
        case DOWNLOAD_RESUME_REQ:
            workerLogic.getWorkerDownloadRequestRegistry().handleResumeRequest(decodeJson(DownloadResumeReqMsg.class, buffer));
            break;
        case DOWNLOAD_PAUSE_REQ:
            workerLogic.getWorkerDownloadRequestRegistry().handlePauseRequest(decodeJson(DownloadPauseReqMsg.class, buffer));
            break;
        case DOWNLOAD_STOP_REQ:
            workerLogic.getWorkerDownloadRequestRegistry().handleStopRequest(decodeJson(DownloadStopReqMsg.class, buffer));
            break;
        case START_EXPORT:
            workerLogic.getWorkerExportRunnerManager().handleStartExport(decodeJson(ExportMsg.class, buffer));
            break;
        case CANCEL_EXPORT:
            workerLogic.getWorkerExportRunnerManager().handleCancelExport(decodeJson(ExportMsg.class, buffer));
            break;
        case DEV_LOCK:
            workerLogic.getWorkerDeviceLocker().handleMessage(decodeJson(DeviceLockMsg.class, buffer));
            break;
        case FILE_LOCK_RESP:
            workerLogic.getWorkerFileLocker().handleResponse(decodeJson(FileLockRespMsg.class, buffer));
            break;
        case SCRAMBLE_KEY_RESP:
            workerLogic.getKeyEncryptor().handleResponse(decodeJson(ScrambleKeyRespMsg.class, buffer));
            break;
        // Both response types use the same DTO and are passed to the same handler.
        case DESCRAMBLE_DATA_RESP: // fall through
        case SCRAMBLE_DATA_RESP:
            workerLogic.getKeyEncryptor().handleResponse(decodeJson(ScrambledDataRespMsg.class, buffer));
            break;
        case NEW_SCRAMBLE_KEY_RESP:
            workerLogic.getKeyEncryptor().handleResponse(decodeJson(NewScrambleKeyRespMsg.class, buffer));
            break;
        case UPDATE_EXPORT_RESP:
            workerLogic.getWorkerExportJobUpdater().handleResponse(decodeJson(UpdateExportJobResp.class, buffer));
            break;
        case CHECK_FILE_SPACES_REQ:
            workerLogic.checkAllFileSpaces(decodeJson(SimpleGridReqMsg.class, buffer));
            break;
        case CHECK_CORE_GRID_WEB_URI_REQ:
            workerLogic.checkCoreGridWebUri(decodeJson(SimpleGridReqMsg.class, buffer));
            break;
        case TRANSCRIPT_JOB_UPDATE_RESP:
            workerLogic.getWorkerTranscriptJobUpdater().handleResponse(decodeJson(TranscriptJobUpdateRespMsg.class, buffer));
            break;
        case MKEEP_ALIVE:
            CoreKeepAliveMsg msg = decodeJson(CoreKeepAliveMsg.class, buffer);
            // Gson returns null for an empty body, so a keep-alive without content leaves the
            // allocation base unchanged.
            if (msg != null)
                ReplicatableVersionNumber.setAllocationBaseFromCore(msg.rvnAllocateNumberBase);
            break;
        case LICENCE_STATE:
            LicenceStateMsg licenceMsg = decodeJson(LicenceStateMsg.class, buffer);
            // Applied only when both the message and its licence field are present.
            if (licenceMsg != null && licenceMsg.licence != null)
                logic.licenceLogic().applyWorkerLicenceState(licenceMsg.licence);
            break;
        case RECONFIGURED:
            WorkerBehaviourConfig behaviourConfig = decodeJson(WorkerBehaviourConfig.class, buffer);
            workerLogic.reconfigured(behaviourConfig);
            break;
        case CONVERT_TO_CORE_VERIFY:
            ConvertToMasterVerifyMsg verifyMsg = decodeJson(ConvertToMasterVerifyMsg.class, buffer);
            workerLogic.verifyCanConvertToCore(verifyMsg);
            break;
        case CONVERT_TO_CORE:
            ConvertToMasterMsg convertMsg = decodeJson(ConvertToMasterMsg.class, buffer);
            // IOExceptions from the conversion are passed to handleIOException with a description
            // of the step, instead of reaching onWebSocketBinary.
            try {
                workerLogic.convertLocalWorkerToCore(convertMsg);
            } catch (IOException e) {
                handleIOException(e, "converting to core node");
            }
            break;
        case CORE_LIST_UPDATE:
            MasterListUpdateMsg coreListMsg = decodeJson(MasterListUpdateMsg.class, buffer);
            try {
                // The list is used without a null check, so this message must always carry a body.
                workerLogic.updateCoreConnectWsAddresses(coreListMsg.wsAddresses);
            } catch (IOException e) {
                handleIOException(e, "updating core list");
            }
            break;
        case START_IMPORT_TASK:
            workerLogic.getWorkerImportRunnerManager().handleStartTask(decodeJson(ImportTaskMsg.class, buffer));
            break;
        case UPDATE_CLIP_EXPORT_STATUS_RESP:
            workerLogic.getWorkerClipExportTrackingStatusUpdater().handleResponse(decodeJson(UpdateClipExportStatusRespMsg.class, buffer));
            break;
        default:
            // Passes unknown types up the superclass chain, where GridWebSocket's default throws
            // an Error.
            super.handleMessage(messageType, buffer);
        }
    }

    private void startConnectionReplicator() {
        stateReplicator = GridWorkerStateReplicator.create(logic, this);
        // keepAliveThread belongs to the superclass.
        keepAliveThread = new Thread(stateReplicator);
        keepAliveThread.setName("gridws-keepalive");
        // As a daemon thread it does not keep the JVM running on its own.
        keepAliveThread.setDaemon(true);
        keepAliveThread.start();
    }

	void setInactive() {
        // The 45 000 ms idle limit is longer than the 30 000 ms standby keep-alive interval set on
        // the next line.
        session.setIdleTimeout(Duration.ofMillis(45_000));
		stateReplicator.setInactive();
	}
}
