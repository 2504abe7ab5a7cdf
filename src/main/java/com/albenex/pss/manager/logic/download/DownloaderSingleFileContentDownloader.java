/*
 * Transfers the content of one remote file through a pipe controller and, for media files, also
 * fetches a signature, then reports completion, pause, abandonment and byte progress to a
 * ContentDownloadListener. A six-value State field decides every transition. Pipe callbacks and
 * signature replies are not handled inline: each is wrapped as an event and handed to the
 * eventAdder consumer, and that event reads and changes the state. The download finishes only when
 * both completedPipeState and signatureResult are set, and they may arrive in either order.
 * startOrResumeDownload supplies the executor and listener that the later callbacks use. mothball
 * and restoreFromMothball carry the controller, the offset, the counters and the partial results
 * over to another instance.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.download.DownloadSignatureRetrievalResult.DownloadFileSignatureResult;
import com.albenex.pss.manager.logic.download.DownloadStatus.AbandonCause;
import com.albenex.pss.manager.logic.download.DownloadStatus.PauseCause;
import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.TimestampService;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DownloaderSingleFileContentDownloader implements DownloaderFileContentDownloader, PipeControllerListener {

    private static final Log LOG = Log.makeLog();
    /**
     * 16 * 1000 = 16000 bytes; an unfinished download whose offset is known is only worth
     * mothballing once resumePoint reaches this.
     */
    private static final long MIN_MOTHBALL_BYTES = 16 * 1000;
    /**
     * Caps both consecutive no-progress pauses and consecutive TRY_AGAIN signature replies; when a
     * count reaches 60, that part is given up.
     */
    private static final int MAX_NO_PROGRESS_RETRIES = 60;
    private static final int RETRY_DELAY_SECS = 2;
    /**
     * Once noProgressCount reaches 5, restarts wait RETRY_DELAY_SECS instead of starting at once;
     * e.g. a count of 4 restarts immediately, while 5 schedules a DelayedRetry pause 2 seconds
     * later.
     */
    private static final int RETRY_DELAY_THRESHOLD = 5;

    private enum State {
        INIT, DOWNLOADING, PAUSING, ABANDONING, PAUSED, FINISHED
    }

    public interface ContentDownloadListener {
        void contentDownloadComplete();

        void contentDownloadPaused(PauseCause cause);

        void contentDownloadAbandoned(AbandonCause abandonCause);

        void contentDownloadBytesReceived(long bytesReceived);
    }

    private final Logic logic;
    private final String remoteFilename;
    private final String element;
    private final long fileSize;
    private final boolean fileIsMedia;
    private final Consumer<DownloadImpl.DownloadEvent> eventAdder;
    private final Supplier<DownloadTaskDto> downloadTaskProvider;
    private final DownloaderFileFetchInitiator fetchInitiator;

    private CorePipeController pipeController;
    /**
     * A non-null value marks the pipe part as done; finishing also needs a non-null
     * signatureResult.
     */
    private DownloadPipeState completedPipeState;
    private DownloadSignatureRetrievalResult signatureResult;
    private VideoFileTrustedTimestamp trustedTimestamp;
    protected StopWatch downloadTime = new StopWatch();
    /**
     * Byte offset sent with each upload initiation; it moves forward to bytesReadFromStream
     * whenever a pause shows progress.
     */
    private long resumePoint;
    private int noProgressCount;
    private int noSignatureCount;
    private Executor executorService;
    private ContentDownloadListener listener;

    /**
     * Set only by the instance's own methods and events; FINISHED is terminal unless
     * restoreFromMothball resets it.
     */
    private State state = State.INIT;
    private PauseCause requestedPauseCause;
    private AbandonCause requestedAbandonCause;

    public DownloaderSingleFileContentDownloader(Logic logic, String remoteFilename, String element, long fileSize,
                                                 boolean fileIsMedia, Consumer<DownloadImpl.DownloadEvent> eventAdder,
                                                 Supplier<DownloadTaskDto> downloadTaskProvider,
                                                 DownloaderFileFetchInitiator fetchInitiator) {
        this.logic = logic;
        this.remoteFilename = remoteFilename;
        this.element = element;
        this.fileSize = fileSize;
        this.fileIsMedia = fileIsMedia;
        this.eventAdder = eventAdder;
        this.downloadTaskProvider = downloadTaskProvider;
        this.fetchInitiator = fetchInitiator;
    }

    @Override
    public StopWatch getDownloadTime() {
        return downloadTime;
    }

    @Override
    public DownloadPipeState getCompletedPipeState() {
        return completedPipeState;
    }

    @Override
    public DownloadSignatureRetrievalResult getSignatureResult() {
        return signatureResult;
    }

    @Override
    public VideoFileTrustedTimestamp getTrustedTimestamp() {
        return trustedTimestamp;
    }

    @Override
    public DownloaderFileFetchInitiator getFetchInitiator() {
        return fetchInitiator;
    }

    @Override
    public long restoreFromMothball(DownloaderMothballedContentRecord record) {
        pipeController = record.pipeController;
        resumePoint = record.resumePoint;
        noProgressCount = record.noProgressCount;
        noSignatureCount = record.noSignatureCount;
        downloadTime = record.downloadTime;
        completedPipeState = record.completedPipeState;
        signatureResult = record.signatureResult;
        state = State.PAUSED;
        if (pipeController != null) {
            pipeController.replaceListener(this);
        }
        return resumePoint;
    }

    @Override
    public void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
                                      ContentDownloadListener listener) throws IOException {
        this.executorService = executorService;
        this.listener = listener;
        doStartDownload();
    }

    /**
     * Restarts the pipe only if it has not completed, reusing any existing controller. The request
     * id from initiateDownload ties the remote upload, which starts at resumePoint, to this pipe
     * run.
     */
    private void doStartDownload() throws IOException {
        state = State.DOWNLOADING;
        if (completedPipeState == null) {
            logic.checkNotFrozen();
            if (pipeController == null) {
                pipeController = createPipeController();
            }
            // The timer runs only between here and the stop in the paused or stopped callbacks, so
            // it measures only active transfer time.
            downloadTime.resume();
            String requestId = pipeController.initiateDownload();
            fetchInitiator.initiateUploadAsync(new UploadInitiation(pipeController, element, resumePoint, requestId),
                    fatalError -> {
                        // The controller may already have been cleared by downloadPipeStopped or
                        // downloadPipeCompleted by the time a fatal error arrives.
                        if (pipeController != null) {
                            pipeController.uploadRequestClosed(requestId, fatalError);
                        }
                    });
        }
        // The signature is requested only while none is held. A non-media file gets a no-signature
        // result at once, so it can finish immediately if the pipe has already completed.
        if (signatureResult == null) {
            if (fileIsMedia) {
                fetchInitiator.retrieveSignature(this::signatureRetrieved);
            } else {
                // We cannot fetch the file signature/digest, generate an empty one.
                signatureResult = DownloadSignatureRetrievalResult.noSignature();
                if (completedPipeState != null) {
                    finishedComplete();
                }
            }
        } else if (completedPipeState != null) {
            finishedComplete();
        }
    }

    @Override
    public boolean canResetDownloadToBeginning() {
        return true;
    }

    @Override
    public void resetDownloadToBeginning() {
        completedPipeState = null;
        signatureResult = null;
        resumePoint = 0;
    }

    @Override
    public void pause(PauseCause cause) {
        if (state == State.DOWNLOADING) {
            requestedPauseCause = cause;
            state = State.PAUSING;
            if (pipeController != null) {
                pipeController.pause(cause);
            } else {
                paused();
            }
        }
    }

    @Override
    public void abandon(AbandonCause cause) {
        switch (state) {
            case INIT:
            case DOWNLOADING:
            case PAUSING:
            case PAUSED:
                requestedAbandonCause = cause;
                state = State.ABANDONING;
                if (pipeController != null) {
                    pipeController.stop(cause);
                } else {
                    completedAbandoned(cause);
                }
                break;
        }
    }

    @Override
    public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
        // Suitable once the pipe has completed; otherwise the fetch must be resumable and,
        // when the downloaded offset is known, at least MIN_MOTHBALL_BYTES must have been downloaded.
        if (completedPipeState == null) {
            if (!fetchInitiator.canResume()) {
                return false;
            }
            if (downloadedOffsetKnown && resumePoint < MIN_MOTHBALL_BYTES) {
                return false;
            }
        }
        return true;
    }

    @Override
    public DownloaderMothballedContentRecord mothball() {
        state = State.FINISHED;
        return new DownloaderMothballedContentRecord(pipeController, resumePoint, noProgressCount, noSignatureCount,
                downloadTime, completedPipeState, signatureResult);
    }

    @Override
    public void cleanupDownload() {
        if (state != State.FINISHED && pipeController != null) {
            state = State.FINISHED;
            pipeController.stop(AbandonCause.Error);
        }
        pipeController = null;
        resumePoint = 0;
    }

    /**
     * Together with completedAbandoned, this guard ensures at most one terminal notification,
     * whichever callback arrives first.
     */
    private void finishedComplete() {
        if (state != State.FINISHED) {
            state = State.FINISHED;
            listener.contentDownloadComplete();
        }
    }

    private void completedAbandoned(AbandonCause abandonCause) {
        if (state != State.FINISHED) {
            state = State.FINISHED;
            listener.contentDownloadAbandoned(abandonCause);
        }
    }

    /**
     * Reports the cause recorded by pause(), not the cause the pipe gave.
     */
    private void paused() {
        state = State.PAUSED;
        listener.contentDownloadPaused(requestedPauseCause);
    }

    private CorePipeController createPipeController() {
        // Needs the executor set in startOrResumeDownload; each new controller gets a fresh task
        // from downloadTaskProvider and calls back into this instance.
        return new CorePipeController(logic, executorService, downloadTaskProvider.get(), this);
    }

    private synchronized void addEvent(DownloadImpl.DownloadEvent event) {
        eventAdder.accept(event);
    }

    /**
     * Only a DOWNLOADING state counts and retries a TRY_AGAIN reply. In the other active states
     * the reply is dropped and signatureResult stays null, so the next doStartDownload requests
     * the signature again.
     */
    private void signatureRetrieved(DownloadSignatureRetrievalResult signatureResult) {
        addEvent(() -> {
            switch (state) {
                case DOWNLOADING:
                case PAUSING:
                case ABANDONING:
                case PAUSED:
                    LOG.info("Received signature for file %s: %s", remoteFilename, signatureResult.getResult());
                    if (signatureResult.getResult() == DownloadFileSignatureResult.TRY_AGAIN) {
                        if (state == State.DOWNLOADING) {
                            noSignatureCount++;
                            if (noSignatureCount >= MAX_NO_PROGRESS_RETRIES) {
                                LOG.info(
                                        "Abandoning download after too many retries fetching file signature: file=%s, attempts=%s",
                                        remoteFilename, noSignatureCount);
                                // After 60 TRY_AGAIN replies an error result is stored instead of
                                // abandoning, so the download still completes once the pipe
                                // completes.
                                this.signatureResult = DownloadSignatureRetrievalResult.error();
                                if (completedPipeState != null) {
                                    finishedComplete();
                                }
                            } else {
                                // The retry comes back through signatureRetrieved, so it is queued
                                // as a new event and checked against the state at that time.
                                logic.scheduleLongTask(
                                        () -> fetchInitiator.retrieveSignature(this::signatureRetrieved),
                                        RETRY_DELAY_SECS, TimeUnit.SECONDS);
                            }
                        }
                    } else {
                        this.signatureResult = signatureResult;
                        if (completedPipeState != null) {
                            finishedComplete();
                        }
                    }
                    break;
                case FINISHED:
                    break;
                // Reached only in INIT, before any request could have been made.
                default:
                    LOG.info("signatureRetrieved() unexpected state %s", state);
                    break;
            }
        });
    }

    @Override
    public synchronized void downloadPipePaused(long bytesReadFromStream, PauseCause cause) {
        addEvent(() -> {
            LOG.info("downloadPipePaused: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
            listener.contentDownloadBytesReceived(bytesReadFromStream);
            downloadTime.stop();
            switch (state) {
                case DOWNLOADING:
                    switch (cause) {
                        case FilesystemFull:
                            // There's no point in retrying automatically here.
                            abandon(AbandonCause.NoDiskSpace);
                            break;
                        case DelayedRetry:
                            // Initiate retry.
                            doStartDownload();
                            break;
                        default:
                            if (resumePoint == bytesReadFromStream) {
                                noProgressCount++;
                                if (noProgressCount >= MAX_NO_PROGRESS_RETRIES) {
                                    LOG.info(
                                            "Abandoning download after too many retries: file=%s, position=%s, attempts=%s",
                                            remoteFilename, bytesReadFromStream, noProgressCount);
                                    abandon(AbandonCause.Error);
                                }
                            } else {
                                resumePoint = bytesReadFromStream;
                                noProgressCount = 0;
                            }
                            // abandon may just have moved the state to ABANDONING, in which case
                            // no restart must happen.
                            if (state == State.DOWNLOADING) {
                                if (noProgressCount < RETRY_DELAY_THRESHOLD) {
                                    doStartDownload();
                                } else {
                                    // The delayed call goes through addEvent again, so if the
                                    // state has changed by then the retry branch is skipped.
                                    logic.scheduleLongTask(
                                            () -> downloadPipePaused(bytesReadFromStream,
                                                    PauseCause.DelayedRetry),
                                            RETRY_DELAY_SECS, TimeUnit.SECONDS);
                                }
                            }
                            break;
                    }
                    break;
                case PAUSING:
                    // A requested Mothballing pause with no new bytes still counts toward the
                    // limit, so repeated mothball cycles that make no progress end in abandonment.
                    // Any other requested pause just records the offset.
                    if (cause == PauseCause.Mothballing && resumePoint == bytesReadFromStream) {
                        noProgressCount++;
                        if (noProgressCount >= MAX_NO_PROGRESS_RETRIES) {
                            LOG.info("Abandoning download after too many retries: file=%s, position=%s, attempts=%s",
                                    remoteFilename, bytesReadFromStream, noProgressCount);
                            abandon(AbandonCause.Error);
                        }
                    } else {
                        resumePoint = bytesReadFromStream;
                        noProgressCount = 0;
                    }
                    // The state is checked again because abandon above may have moved it to
                    // ABANDONING.
                    if (state == State.PAUSING) {
                        paused();
                    }
                    break;
                case ABANDONING:
                    break;
                default:
                    LOG.warn("Unexpected downloadPipePaused() in state %s", state);
                    break;
            }
        });
    }

    @Override
    public synchronized void downloadPipeStopped(AbandonCause cause) {
        addEvent(() -> {
            LOG.info("downloadPipeAbandoned: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
            downloadTime.stop();
            pipeController = null;
            switch (state) {
                case DOWNLOADING:
                case PAUSING:
                case ABANDONING:
                case PAUSED:
                    completedAbandoned(cause);
                    break;
                case FINISHED:
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeAbandoned(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    @Override
    public synchronized void downloadPipeCompleted(DownloadPipeState result) {
        addEvent(() -> {
            LOG.info("downloadPipeCompleted: state=%s, file=%s", state, remoteFilename);
            pipeController = null;
            completedPipeState = result;
            switch (state) {
                case PAUSING:
                case DOWNLOADING:
                case ABANDONING:
                    listener.contentDownloadBytesReceived(fileSize);
                    handleDownloadPipeCompleted();
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeCompleted(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    /**
     * With trusted timestamping enabled, a media file needs a timestamp over the pipe's file
     * digest, and any failure there throws an Error instead of completing. Without a signature
     * yet, the requested pause or abandon is carried out now.
     */
    private void handleDownloadPipeCompleted() {
        if (logic.getInitSettings().getTrustedTimestamping() && fileIsMedia) {
            try {
                TimestampService timestampService = new TimestampService(logic);
                trustedTimestamp = timestampService.generateTimestamp(remoteFilename,
                        completedPipeState.getVideoInfo().getFileDigest());
            } catch (Exception e) {
                LOG.error(e, "Failed to retrieve trusted timestamp for %s", remoteFilename);
                throw new Error("Failed to fetch required trusted timestamp");
            }
        }

        if (signatureResult != null) {
            finishedComplete();
        } else {
            switch (state) {
                case DOWNLOADING:
                    // continue while waiting for signature
                    break;
                case PAUSING:
                    paused();
                    break;
                case ABANDONING:
                    // The pipe completed, so no stop callback will come to report the requested
                    // cause.
                    completedAbandoned(requestedAbandonCause);
                    break;
                default:
                    throw new Error("Invalid state for download pipe completed " + state);
            }
        }
    }

    @Override
    public void downloadPipeProgress(long bytesReadFromStream) {
        addEvent(() -> {
            switch (state) {
                case DOWNLOADING:
                case PAUSING:
                case ABANDONING:
                    listener.contentDownloadBytesReceived(bytesReadFromStream);
                    break;
                default:
                    LOG.warn("Unexpected downloadPipeProgress(): state=%s, file=%s", state, remoteFilename);
                    break;
            }
        });
    }

    @Override
    public PipeController unitTest_getCurrentPipeController() {
        return pipeController;
    }
}
