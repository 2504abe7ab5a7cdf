/*
 * Links a worker's download pipes to download requests that live on the core, over the grid
 * socket. retrieveStreamingDownloadContext sends a DOWNLOAD_REGISTER with fresh message and pipe
 * ids and parks the caller's callback under the message id. handleRegisterResponse later takes
 * that callback out again. When the core found a task, it builds a PipeController, files it in
 * pipes under resp.pipeId, resumes it and hands its local pipe context to the callback. The
 * resume, pause and stop handlers look a pipe up by id and apply the core's request, while each
 * pipe's CoreReporter sends its events back and drops the pipe from the map when it stops or
 * completes.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.dto.DownloadEventMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadFindOrRegisterRespMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadPauseReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadResumeReqMsg;
import com.albenex.pss.manager.logic.grid.dto.DownloadStopReqMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The download request registry of a download worker. The download requests live on the core:
 * an upload for a request is registered there (DOWNLOAD_REGISTER), and when the core knows it the
 * worker runs a local pipe for the core's download task. The pipe's events go back to the core,
 * and the core's pause, resume and stop requests are applied to the pipe.
 */
public class WorkerDownloadRequestRegistry extends DownloadRequestRegistry {
    private static final Log LOG = Log.makeLog();

    private final GridWorkerWebSocket socket;
    private final Executor callbackExecutor;
    /**
     * Message ids start at 1 and only match a register response to its waiting callback.
     */
    private final AtomicInteger nextMsgId = new AtomicInteger(1);
    /**
     * Pipe ids are counted separately from message ids and tag every later request and event for
     * one pipe.
     */
    private final AtomicLong nextPipeId = new AtomicLong(1);
    /**
     * Callbacks waiting for a DOWNLOAD_REGISTER answer, keyed by message id; an entry lives from
     * the send until its response arrives.
     */
    private final Map<Integer, Consumer<StreamingDownloadPipeContext>> outstanding = new ConcurrentHashMap<>();
    /**
     * Pipes the core has accepted, keyed by pipe id; an entry is removed by CoreReporter when its
     * pipe stops or completes.
     */
    private final Map<Long, PipeController> pipes = new ConcurrentHashMap<>();

    public WorkerDownloadRequestRegistry(Logic logic, GridWorkerWebSocket socket, Executor callbackExecutor) {
        super(logic);
        this.socket = socket;
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public void retrieveStreamingDownloadContext(String requestId, boolean isRedirect, Consumer<StreamingDownloadPipeContext> cb) {
        DownloadFindOrRegisterMsg msg = new DownloadFindOrRegisterMsg();
        msg.msgId = nextMsgId.getAndIncrement();
        msg.requestId = requestId;
        msg.pipeId = nextPipeId.getAndIncrement();
        // The callback is stored before the message is sent, so a response that arrives at once
        // still finds it.
        outstanding.put(msg.msgId, cb);
        socket.sendJson(GridMessageType.DOWNLOAD_REGISTER, msg);
    }

    public void handleRegisterResponse(DownloadFindOrRegisterRespMsg resp) {
        // Removing the entry means a second response with the same message id finds nothing and is
        // only logged.
        Consumer<StreamingDownloadPipeContext> cb = outstanding.remove(resp.msgId);
        if (cb == null) {
            LOG.warn("Download register response without a request: %s", resp.requestId);
            return;
        }
        // Stays null when the core does not know the request or the pipe context cannot be
        // created, and the callback then receives null.
        StreamingDownloadPipeContext context = null;
        if (resp.found && resp.task != null) {
            PipeController controller = new PipeController(logic, callbackExecutor, resp.task, new CoreReporter(resp.requestId, resp.pipeId));
            // The pipe is filed before resume, so a stop reported during resume removes an entry
            // that already exists, and core requests for this pipe id can find it.
            pipes.put(resp.pipeId, controller);
            controller.resume(resp.requestId);
            try {
                context = controller.getLocalDownloadPipeContext(resp.requestId, true);
            } catch (IOException e) {
                LOG.error(e, "Failed to create download pipe for %s", resp.requestId);
            }
        } else {
            LOG.info("Core does not know download request %s", resp.requestId);
        }
        // Each matched response runs its callback exactly once, found or not.
        cb.accept(context);
    }

    public void handleResumeRequest(DownloadResumeReqMsg msg) {
        // A pipe id that is not in the map, because the pipe ended or was never created, is
        // ignored; this holds for pause and stop as well.
        PipeController pipe = pipes.get(msg.pipeId);
        if (pipe != null) {
            pipe.resume(msg.requestId);
        }
    }

    public void handlePauseRequest(DownloadPauseReqMsg msg) {
        PipeController pipe = pipes.get(msg.pipeId);
        if (pipe != null) {
            pipe.pause(msg.cause);
        }
    }

    public void handleStopRequest(DownloadStopReqMsg msg) {
        PipeController pipe = pipes.get(msg.pipeId);
        if (pipe != null) {
            pipe.stop(msg.cause);
        }
    }

    /** Passes a local pipe's events on to the core. */
    private class CoreReporter implements PipeControllerListener {
        private final String requestId;
        private final long pipeId;

        CoreReporter(String requestId, long pipeId) {
            this.requestId = requestId;
            this.pipeId = pipeId;
        }

        private DownloadEventMsg event() {
            DownloadEventMsg msg = new DownloadEventMsg();
            msg.requestId = requestId;
            msg.pipeId = pipeId;
            return msg;
        }

        @Override
        public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
            DownloadEventMsg msg = event();
            msg.bytesReadFromStream = bytesReadFromStream;
            msg.pauseCause = cause;
            socket.sendJson(GridMessageType.DOWNLOAD_PAUSED, msg);
        }

        @Override
        public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
            // The pipe leaves the map before the core is told, so core requests that follow for
            // this pipe id are ignored.
            pipes.remove(pipeId);
            DownloadEventMsg msg = event();
            msg.abandonCause = cause;
            socket.sendJson(GridMessageType.DOWNLOAD_ABANDONED, msg);
        }

        @Override
        public void downloadPipeCompleted(DownloadPipeState pipeState) {
            pipes.remove(pipeId);
            DownloadEventMsg msg = event();
            msg.pipeState = pipeState;
            socket.sendJson(GridMessageType.DOWNLOAD_COMPLETED, msg);
        }

        @Override
        public void downloadPipeProgress(long bytesReadFromStream) {
            DownloadEventMsg msg = event();
            msg.bytesReadFromStream = bytesReadFromStream;
            socket.sendJson(GridMessageType.DOWNLOAD_PROGRESS, msg);
        }
    }
}
