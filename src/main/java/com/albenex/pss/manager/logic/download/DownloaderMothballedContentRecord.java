/*
 * Holds what is needed to resume a download later. Either it holds a live pipe controller with a
 * positive byte offset, or it holds a completed pipe state and no controller, as the constructor's
 * assertions require. getSpaceConsumed counts the resume offset only while a controller is held.
 * setOnPipeStoppedListener and stopIfRequired act on that controller and do nothing when none is
 * held.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.util.StopWatch;

public class DownloaderMothballedContentRecord {
    final CorePipeController pipeController;
    final long resumePoint;
    int noProgressCount;
    final int noSignatureCount;
    StopWatch downloadTime;
    DownloadPipeState completedPipeState;
    DownloadSignatureRetrievalResult signatureResult;

    public DownloaderMothballedContentRecord(CorePipeController pipeController, long resumePoint,
            int noProgressCount, int noSignatureCount, StopWatch downloadTime,
            DownloadPipeState completedPipeState, DownloadSignatureRetrievalResult signatureResult) {
        // Two shapes are accepted. A completed record carries no controller, and an in-progress
        // record needs a controller and a resume point above zero. These checks run only when Java
        // assertions are enabled.
        if (completedPipeState != null) {
            assert pipeController == null;
        } else {
            assert pipeController != null;
            assert resumePoint > 0;
        }
        this.pipeController = pipeController;
        this.resumePoint = resumePoint;
        this.noProgressCount = noProgressCount;
        this.noSignatureCount = noSignatureCount;
        this.downloadTime = downloadTime;
        this.completedPipeState = completedPipeState;
        this.signatureResult = signatureResult;
    }

    public long getSpaceConsumed() {
        // Bytes on disk are counted only for an in-progress record. For example, a record paused
        // at offset 4096 reports 4096, and a completed record reports 0.
        return pipeController != null ? resumePoint : 0;
    }

    //assumes pipe is paused
    //`onPipeStopped` runs when the pipe reports that it has stopped
    public void setOnPipeStoppedListener(Runnable onPipeStopped) {
        if (pipeController != null) {
            // Replaces the controller's listener, so the earlier listener stops receiving events.
            // Progress is ignored and the stop event is forwarded. The completed and paused events
            // throw Error because they contradict the paused precondition.
            pipeController.replaceListener(new PipeControllerListener() {
                @Override
                public void downloadPipeProgress(long bytesReadFromStream) {}

                @Override
                public void downloadPipeStopped(DownloadStatus.AbandonCause cause) {
                    onPipeStopped.run();
                }

                @Override
                public void downloadPipeCompleted(DownloadPipeState pipeState) {
                    //assumes the pipe can't complete while paused
                    throw new Error("Pipe cannot complete while paused");
                }

                @Override
                public void downloadPipePaused(long bytesReadFromStream, DownloadStatus.PauseCause reason) {
                    throw new Error("Pipe should already be paused");
                }
            });
        }
    }

    public boolean stopIfRequired() {
        if (pipeController != null) {
            // The stop is always requested with ConnectionFailed as the cause. A true result means
            // a stop was requested and the stopped listener may fire later.
            pipeController.stop(DownloadStatus.AbandonCause.ConnectionFailed);
            return true;
        }
        return false;
    }
}
