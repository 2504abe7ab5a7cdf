package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerController;
import com.albenex.pss.manager.model.download.DownloadPipeContext;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Base class for managing pipes that are downloading media to a local directory, or to the Grid.
 * This class must be synchronized around any access.
 */
public class PipeController {

    enum State {
        PAUSING, PAUSED, STOPPING, STOPPED, ACTIVE,
    }

    private static final Log LOG = Log.makeLog();

    protected final Logic logic;

    /** Executor for callbacks. */
    private Executor callbackExecutor;

    /** Pipe manager listener. */
    private PipeControllerListener listener;

    /** Index of the current listener. Increments when we get a new listener. */
    private int listenerIndex = 1;

    /** Last notified listener. Zero means no notified listener. */
    private int notifiedStoppedListenerIndex;

    /** Task for this pipe. */
    private DownloadTaskDto task;

    /** State of this pipe. */
    protected State state = State.PAUSED;

    /** Cause of the pipe stopping. */
    private DownloadStatus.AbandonCause stopCause;

    /** Download pipe. */
    protected DownloadPipeContext pipe;

    public PipeController(Logic logic, Executor callbackExecutor, DownloadTaskDto task, PipeControllerListener listener) {
        this.logic = logic;
        this.callbackExecutor = callbackExecutor;
        this.task = task;
        this.listener = listener;
    }

    /**
     * Replaces the listener. This must only be called when the pipe is paused or stopped.
     */
    public synchronized void replaceListener(PipeControllerListener listener) {
        assert (state == State.PAUSED || state == State.STOPPED);
        this.listener = listener;
        // Bumping the index makes the new listener differ from the last one notified, so
        // notifyStopped delivers one stop notice to it.
        listenerIndex++;
        // A pipe that is already stopped will never call pipeStopped again, so the new listener is
        // told here or it would never learn of the stop.
        if (state == State.STOPPED) {
            callbackExecutor.execute(this::notifyStopped);
        }
    }

    /**
     * Called on the callback executor, to notify the listener that this pipe has stopped.
     * If we have replaced the listener, ensure we only send one notification to the listener.
     */
    private void notifyStopped() {
        PipeControllerListener listener;
        synchronized (this) {
            // Several notifyStopped tasks can be queued for one listener (from pipeStopped and
            // from replaceListener); only the first for each listener index gets through.
            if (listenerIndex == this.notifiedStoppedListenerIndex) {
                return;
            }
            this.notifiedStoppedListenerIndex = listenerIndex;
            listener = this.listener;
        }
        // The listener is called outside the lock so its callback cannot hold this controller's
        // monitor while it runs.
        listener.downloadPipeStopped(this.stopCause);
    }

    /**
     * Returns the pipe context if it is currently local and active. Creates the pipe if necessary.
     *
     * @param requestId        Request id.
     * @param allowCreation    Whether to allow creation of the pipe.
     * @return A non-null pipe context if currently active and local.
     */
    public synchronized LocalDownloadPipeContext getLocalDownloadPipeContext(String requestId, boolean allowCreation) throws IOException {
        if (this.state != State.ACTIVE) {
            return null;
        }
        // A pipe is only created while ACTIVE; if a remote pipe already exists, this method
        // returns null rather than replacing it.
        if (this.pipe == null && allowCreation) {
            this.pipe = createLocalPipeContext(requestId);
        }
        if (this.pipe instanceof LocalDownloadPipeContext) {
            return (LocalDownloadPipeContext)this.pipe;
        }
        return null;
    }

    /**
     * Resumes this pipe.
     *
     * @param requestId    Request id.
     */
    public synchronized void resume(String requestId) {
        switch (this.state) {
            case PAUSED:
                // The state goes to ACTIVE before the pipe resumes, so a pipe created later by a
                // getter also starts while active.
                this.state = State.ACTIVE;
                if (this.pipe != null) {
                    this.pipe.resume(requestId);
                }
                break;
            case STOPPING:
            case STOPPED:
                LOG.info(this+" - Ignoring resume in state: "+this.state);
                break;
            default:
                LOG.warn(this+" - Unexpected resume in state: "+this.state);
                break;
        }
    }

    /**
     * Pauses the pipe.
     *
     * @param cause    Pause cause.
     */
    public synchronized void pause(DownloadStatus.PauseCause cause) {
        switch (this.state) {
            case PAUSED:
            case STOPPED:
                LOG.info(this+" - Ignoring pause in state: "+this.state);
                break;
            case ACTIVE:
                // The state becomes PAUSING first; the pipe reports back through pipePaused, which
                // moves the state to PAUSED.
                this.cancelRequest();
                this.state = State.PAUSING;
                if (this.pipe != null) {
                    this.pipe.pause(cause);
                } else {
                    // With no pipe there is nothing to wait for, so the pause finishes at once
                    // with zero bytes read.
                    this.pipePaused(0, cause);
                }
                break;
            default:
                LOG.warn(this+" - Unexpected pause in state: "+this.state);
                break;
        }
    }

    /**
     * Stops this pipe.
     *
     * @param cause Stop cause.
     */
    public synchronized void stop(DownloadStatus.AbandonCause cause) {
        switch (this.state) {
            // STOPPING and STOPPED fall to no case and are silently ignored, so a second stop does
            // nothing.
            case ACTIVE:
                this.cancelRequest();
                // no break;
            case PAUSING:
            case PAUSED:
                this.state = State.STOPPING;
                if (this.pipe != null) {
                    this.pipe.stop(cause);
                } else {
                    // With no pipe the stop finishes at once, queueing the stopped notification.
                    this.pipeStopped(cause);
                }
                break;
        }
    }

    /**
     * To be overridden to cancel a request when pausing or stopping.
     */
    protected void cancelRequest() {
    }

    /**
     * Called by a pipe, to notify the listener that the pipe has paused. The callback executor acts on it.
     */
    public synchronized void pipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
        switch (this.state) {
            case PAUSING:
            // ACTIVE is accepted because a pipe can pause on its own, without a pause call from
            // this controller.
            case ACTIVE:
                this.cancelRequest();
                this.state = State.PAUSED;
                this.callbackExecutor.execute(()->this.listener.downloadPipePaused(bytesReadFromStream, cause));
                break;
            // STOPPING has no case, so a late pause report during a stop is dropped without a log.
            case PAUSED:
            case STOPPED:
                LOG.warn(this+" - Unexpected pipe paused in state: "+this.state);
                break;
        }
    }

    /**
     * Called by the pipe, to notify the listener that the pipe has stopped. The callback executor acts on it.
     */
    public synchronized void pipeStopped(DownloadStatus.AbandonCause cause) {
        switch (this.state) {
            case PAUSING:
            case PAUSED:
            case STOPPING:
            // A stop report is taken from every live state, since a pipe may stop on its own; a
            // repeat in STOPPED is ignored.
            case ACTIVE:
                // to ensure that we are not in the process of making a request
                this.cancelRequest();
                this.state = State.STOPPED;
                // stopCause is set before the task is queued, and notifyStopped reads it later, so
                // it must not be cleared afterwards.
                this.stopCause = cause;
                this.callbackExecutor.execute(this::notifyStopped);
                break;
        }
    }

    /**
     * Called by the pipe, to notify the listener that the pipe has completed. The callback executor acts on it.
     *
     * @param pipeState State of the pipe.
     */
    public synchronized void pipeCompleted(DownloadPipeState pipeState) {
        switch (this.state) {
            case PAUSING:
            case STOPPING:
            case ACTIVE:
                this.cancelRequest();
                // Completion ends in STOPPED but leaves stopCause unchanged, and it calls the
                // listener directly instead of going through notifyStopped.
                this.state = State.STOPPED;
                this.callbackExecutor.execute(()->this.listener.downloadPipeCompleted(pipeState));
                break;
            case PAUSED:
                LOG.warn(this+" - Unexpected pipe completed in state: "+this.state);
                break;
        }
    }

    /**
     * Called by the pipe, to notify the listener of progress.
     *
     * @param bytesReadFromStream Number of bytes read from the source stream since the last event.
     */
    public void pipeProgress(long bytesReadFromStream) {
        // Not synchronized: progress events are passed on in any state.
        this.listener.downloadPipeProgress(bytesReadFromStream);
    }

    /**
     * Creates a local pipe context whose events are passed back to this controller.
     *
     * @param requestId Request id.
     * @return A pipe attached to the current pipe manager.
     */
    private LocalDownloadPipeContext createLocalPipeContext(String requestId) throws IOException {
        // Pipe events are passed back through the callback executor, so the pipe never calls into
        // this synchronized controller on its own thread.
        return new LocalDownloadPipeContext(this.logic, this.task, requestId, new PipeControllerListener() {
            @Override
            public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause cause) {
                PipeController.this.callbackExecutor.execute(()->PipeController.this.pipePaused(bytesReadFromStream, cause));
            }

            @Override
            public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
                PipeController.this.callbackExecutor.execute(()->PipeController.this.pipeStopped(cause));
            }

            @Override
            public void downloadPipeCompleted(DownloadPipeState state) {
                PipeController.this.callbackExecutor.execute(()->PipeController.this.pipeCompleted(state));
            }

            @Override
            public void downloadPipeProgress(long bytesReadFromStream) {
                PipeController.this.callbackExecutor.execute(()->PipeController.this.pipeProgress(bytesReadFromStream));
            }
        });
    }

    /**
     * Get the remote pipe, if the pipe is currently not active and remote.
     *
     * @return The pipe, or null if active or not a remote pipe.
     */
    public synchronized RemoteDownloadPipeContext getRemoteContext() {
        // A remote pipe is only handed out when the controller is not ACTIVE, the opposite of
        // getOrCreateRemoteContext.
        if (this.state != State.ACTIVE && this.pipe instanceof RemoteDownloadPipeContext) {
            return (RemoteDownloadPipeContext)this.pipe;
        }
        return null;
    }

    /**
     * Gets this pipe's remote context, creating it if necessary. Returns null if inactive.
     *
     * @param worker    Worker controller.
     * @param pipeId    Pipe id for the remote pipe.
     * @return Remote pipe.
     */
    public synchronized RemoteDownloadPipeContext getOrCreateRemoteContext(GridWorkerController worker, long pipeId) {
        if (this.state != State.ACTIVE) {
            return null;
        }
        if (this.pipe == null) {
            // Unlike the local pipe, a remote pipe is not resumed or told any request id here.
            this.pipe = new RemoteDownloadPipeContext(worker, pipeId);
        }
        if (this.pipe instanceof RemoteDownloadPipeContext) {
            return (RemoteDownloadPipeContext)this.pipe;
        }
        return null;
    }

    /**
     * @return Task for this pipe.
     */
    public DownloadTaskDto getTask() {
        return this.task;
    }

    @Override
    public String toString() {
        // toString is used as the log prefix, so the task must not be null.
        return this.task.toString();
    }

}
