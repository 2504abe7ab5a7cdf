/*
 * Downloads a multi-part recording one element at a time by chaining single-file downloaders, then
 * analyses all parts together and reports one completion to the parent listener. On the first
 * start it matches each element against saved asset files by sanitized name. Parts whose content
 * is marked okay are skipped and the rest are queued. A State value coordinates pause and abandon
 * requests from the parent with callbacks from the active child: a request is forwarded to the
 * child and finished when the child reports back. Progress is reported as the sizes of completed
 * parts plus the child's running total, and analysis results are posted back through eventAdder.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileElementAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class DownloaderMultiFileContentDownloader implements DownloaderFileContentDownloader {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final String remoteFilename;
    /**
     * Element descriptors in download order; the queue and the files list are built from them on
     * the first start.
     */
    private final List<ExternalAgentFileElementAdto> multiFileElements;
    /**
     * Posts a callback to be run as a download event; analyseFile uses it to apply its outcome
     * from the analysis thread.
     */
    private final Consumer<DownloadImpl.DownloadEvent> eventAdder;
    private final DownloaderMultiFileRecordHandler recordHandler;

    private final DownloaderFileFetchInitiator fetchInitiator;

    /**
     * Captured on each startOrResumeDownload call and reused for every child downloader and for
     * the analysis step.
     */
    private Executor executorService;
    private Executor analysisExecutor;
    private DownloaderSingleFileContentDownloader.ContentDownloadListener listener;

    private enum State {
        INIT, DOWNLOADING, ANALYSING, PAUSING, ABANDONING, PAUSED, FINISHED
    }
    private State state = State.INIT;

    /**
     * Elements still to be downloaded, polled one at a time by startNextDownload.
     */
    private ArrayDeque<ElementDownload> downloadQueue = new ArrayDeque<>();
    /**
     * The element and child downloader in progress; both are null between children and after
     * finishing or abandoning.
     */
    private ElementDownload activeDownloadFile;
    private DownloaderSingleFileContentDownloader activeDownloader;

    /**
     * Sum of adto.size over finished parts, added to the child's progress. For example, with parts
     * of 100 and 50 done and 30 bytes of the third received, the parent sees 180.
     */
    private long completedFilesSize;
    /**
     * The pause and abandon causes are stored when a request is forwarded, so they can be reported
     * if the child finishes its file instead of pausing or abandoning.
     */
    private DownloadStatus.AbandonCause abandonCause;
    private DownloadStatus.PauseCause pauseCause;
    /**
     * Accumulates the time of finished children only; the running child's time is added on read.
     */
    private StopWatch downloadTime = new StopWatch();
    /**
     * One entry per element in element order, including parts that are already complete. It is
     * null until the first start and is reset to null on abandon, so the next start rebuilds the
     * queue.
     */
    private List<ElementDownload> files;
    /**
     * Set only when analysis succeeds.
     */
    private DownloadPipeState downloadPipeState;

    private DownloadMultiFileAnalyser analyser;

    /**
     * Links an element to its sanitized local name and its asset record; the record is null until
     * persisted.
     */
    private class ElementDownload {
        ExternalAgentFileElementAdto adto;
        String localFileName;
        AssetFile assetFile;

        public ElementDownload(ExternalAgentFileElementAdto adto, String localFileName,
                AssetFile assetFile) {
            this.adto = adto;
            this.localFileName = localFileName;
            this.assetFile = assetFile;
        }

        public void persistStartedDownload() {
            // A record is created only when no saved one matched by name, so a resumed element
            // reuses its earlier record.
            if (assetFile == null) {
                assetFile = recordHandler.saveNewAssetFile(localFileName, adto.size, null);
            }
        }

        public void persistCompletedDownload(DownloadPipeState downloadPipeState) {
            VideoDownloadInfo videoDownloadInfo = downloadPipeState.getVideoInfo();
            Digest digest = null;
            // A null digest is passed on when the pipe computed none.
            if (videoDownloadInfo.getFileDigest() != null) {
                digest = new Digest(Digest.DigestType.SHA_256, videoDownloadInfo.getFileDigest());
            }
            recordHandler.saveDownloadedAssetFile(assetFile, digest);
        }
    }

    public DownloaderMultiFileContentDownloader(Logic logic, String remoteFilename,
            List<ExternalAgentFileElementAdto> multiFileElements,
            Consumer<DownloadImpl.DownloadEvent> eventAdder,
            DownloaderMultiFileRecordHandler recordHandler,
            DownloaderFileFetchInitiator fetchInitiator,
            DownloadMultiFileAnalyser analyser) {
        this.logic = logic;
        this.remoteFilename = remoteFilename;
        this.multiFileElements = multiFileElements;
        this.eventAdder = eventAdder;
        this.recordHandler = recordHandler;
        this.fetchInitiator = fetchInitiator;
        this.analyser = analyser;
    }

    @Override
    public void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
            DownloaderSingleFileContentDownloader.ContentDownloadListener listener) throws IOException {
        this.executorService = executorService;
        this.analysisExecutor = analysisExecutor;
        this.listener = listener;

        if (files == null) {
            //on first run, determine which files (AssetFile) have been completely downloaded and
            //  which need to be downloaded and add them to the queue. While we're going through that,
            //  build list (files) of which downloaded files correspond to which element downloads

            Collection<AssetFile> savedAssetFiles = recordHandler.getAssetFiles();
            // Collectors.toMap throws IllegalStateException if two saved asset files share a name.
            Map<String, AssetFile> existingFilesByName = savedAssetFiles.stream().collect(
                    Collectors.toMap(af -> af.getName(), af -> af));
            downloadQueue.clear();
            files = new ArrayList<>();
            for (ExternalAgentFileElementAdto adto : multiFileElements) {
                // The local name prefers importFile and falls back to deviceFile when importFile
                // is empty, then is sanitized. Matching against saved records relies on this name
                // being produced the same way each time.
                String localFileName = FileUtil.sanitizeFilepath(StringUtil.defaultIfEmpty(
                        adto.importFile, adto.deviceFile));
                // remove is used rather than get, so each saved record is matched by at most one
                // element.
                AssetFile existingAssetFile = existingFilesByName.remove(localFileName);
                ElementDownload dl = new ElementDownload(adto, localFileName, existingAssetFile);
                files.add(dl);
                if (existingAssetFile != null && existingAssetFile.isContentOkay()) {
                    //this asset has already been downloaded, so skip it
                    completedFilesSize += adto.size;
                } else {
                    downloadQueue.add(dl);
                }
            }
        }

        //report how much of the multi-file we've already downloaded, and
        //  carry on downloading when ready
        if (completedFilesSize > 0) {
            listener.contentDownloadBytesReceived(completedFilesSize);
        }
        // A child kept from a pause is resumed in place. Otherwise the next queued element starts,
        // which goes straight to analysis when the queue is empty.
        state = State.DOWNLOADING;
        if (activeDownloader != null) {
            startActiveDownloader();
        } else {
            startNextDownload();
        }
    }

    @Override
    public void abandon(DownloadStatus.AbandonCause cause) {
        // While a child is active, abandoning is delayed: the child is told to abandon, and its
        // abandoned callback finishes the job. When paused with no child, which happens if a file
        // finished during the pause, abandoning completes at once. Other states ignore the
        // request.
        switch (state) {
            case DOWNLOADING:
            case PAUSING:
                state = State.ABANDONING;
                abandonCause = cause;
                activeDownloader.abandon(cause);
                break;
            case PAUSED:
                if (activeDownloader != null) {
                    state = State.ABANDONING;
                    abandonCause = cause;
                    activeDownloader.abandon(cause);
                } else {
                    abandonComplete(cause);
                }
                break;
            case INIT:
            case ANALYSING:
            case ABANDONING:
            case FINISHED:
                break;
        }
    }

    @Override
    public void pause(DownloadStatus.PauseCause cause) {
        // Only a downloading multi-file can be paused. The child is asked to pause, and
        // pauseComplete runs when the child reports paused or finishes its file.
        switch (state) {
            case DOWNLOADING:
                state = State.PAUSING;
                pauseCause = cause;
                activeDownloader.pause(cause);
                break;
            case INIT:
            case ANALYSING:
            case PAUSING:
            case ABANDONING:
            case PAUSED:
            case FINISHED:
                break;
        }
    }

    /**
     * Clears all progress, including files, so a later start rebuilds the queue from the saved
     * asset files; the cause is then reported to the parent.
     */
    private void abandonComplete(DownloadStatus.AbandonCause cause) {
        activeDownloader = null;
        activeDownloadFile = null;
        files = null;
        completedFilesSize = 0;
        downloadQueue.clear();
        state = State.FINISHED;
        listener.contentDownloadAbandoned(cause);
    }

    private void pauseComplete(DownloadStatus.PauseCause cause) {
        state = State.PAUSED;
        listener.contentDownloadPaused(cause);
    }

    @Override
    public void cleanupDownload() {
        if (activeDownloader != null) {
            activeDownloader.cleanupDownload();
        }
    }

    @Override
    public DownloadSignatureRetrievalResult getSignatureResult() {
        // Signature retrieval is not done for multi-file content.
        return DownloadSignatureRetrievalResult.unsupported();
    }

    @Override
    public DownloadPipeState getCompletedPipeState() {
        return downloadPipeState;
    }

    @Override
    public VideoFileTrustedTimestamp getTrustedTimestamp() {
        return null;
    }

    @Override
    public StopWatch getDownloadTime() {
        // The running child's time is added to a new total without being stored, so repeated calls
        // do not count it twice.
        StopWatch result = downloadTime;
        if (activeDownloader != null) {
            result = StopWatch.add(result, activeDownloader.getDownloadTime());
        }
        return result;
    }

    @Override
    public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
        // Multi-file downloads are never offered for mothballing; restoreFromMothball and mothball
        // below throw NotImplementedException if called.
        return false;
    }

    @Override
    public long restoreFromMothball(DownloaderMothballedContentRecord record) {
        throw new NotImplementedException();
    }

    @Override
    public DownloaderMothballedContentRecord mothball() {
        throw new NotImplementedException();
    }

    @Override
    public DownloaderFileFetchInitiator getFetchInitiator() {
        return fetchInitiator;
    }

    private void startNextDownload() {
        // An empty queue means every element is complete, so the whole set moves to analysis.
        activeDownloadFile = downloadQueue.poll();
        if (activeDownloadFile == null) {
            analyseFile();
        } else {
            try {
                // The asset record is saved before the child starts, so a later first start finds
                // it by name.
                activeDownloadFile.persistStartedDownload();
                String logFileName = remoteFilename + "/" + activeDownloadFile.localFileName;
                // The child's task is built through a supplier in MANAGED mode. The log name joins
                // the multi-file name and the element name, for example rec1/part2.mp4.
                activeDownloader = new DownloaderSingleFileContentDownloader(logic, logFileName,
                        activeDownloadFile.adto.deviceFile, activeDownloadFile.adto.size, false,
                        eventAdder, () -> recordHandler.getAssetFileDownloadTask(
                                activeDownloadFile.localFileName, activeDownloadFile.adto.size,
                                PipeOperationMode.MANAGED), fetchInitiator);
                startActiveDownloader();
            } catch (FileStoreUnavailableException fsx) {
                LOG.error(fsx, "One or more filespaces are broken");
                abandonComplete(DownloadStatus.AbandonCause.FileSpaceError);
            } catch (IOException e) {
                LOG.error(e, "Error downloading %s/%s", remoteFilename, activeDownloadFile.localFileName);
                abandonComplete(DownloadStatus.AbandonCause.FileSpaceError);
            }
        }
    }

    /**
     * Used both for a fresh child and for a child kept across a pause; each call passes a new
     * listener that captures the element's log name.
     */
    private void startActiveDownloader() throws IOException {
        String logFileName = remoteFilename + "/" + activeDownloadFile.localFileName;
        activeDownloader.startOrResumeDownload(executorService, analysisExecutor,
                new DownloaderSingleFileContentDownloader.ContentDownloadListener() {
            @Override
            public void contentDownloadAbandoned(DownloadStatus.AbandonCause cause) {
                //whether the abandon came from the child downloader itself,
                //  or a delayed abandon as requested from here, we need to tidy up
                //  and report back to the parent
                downloadTime = StopWatch.add(downloadTime,
                        activeDownloader.getDownloadTime());
                activeDownloader = null;
                activeDownloadFile = null;
                // In any active state a child abandon becomes a full abandon, whether this class
                // or the child started it.
                switch (state) {
                    case DOWNLOADING:
                    case PAUSING:
                    case ABANDONING:
                    case PAUSED:
                        abandonComplete(cause);
                        break;
                    default:
                        LOG.warn("Unexpected child contentDownloadAbandoned(%s): state=%s, file=%s",
                                cause, state, logFileName);
                        break;
                }
            }

            @Override
            public void contentDownloadBytesReceived(long totalDownloaded) {
                // Parent progress equals completed part sizes plus the child's total for the
                // current part.
                listener.contentDownloadBytesReceived(completedFilesSize + totalDownloaded);
            }

            @Override
            public void contentDownloadComplete() {
                // The finished file is persisted and counted before the references are cleared,
                // because both steps read activeDownloadFile and activeDownloader.
                activeDownloadFile.persistCompletedDownload(activeDownloader.getCompletedPipeState());
                completedFilesSize += activeDownloadFile.adto.size;

                downloadTime = StopWatch.add(downloadTime,
                        activeDownloader.getDownloadTime());
                activeDownloader = null;
                activeDownloadFile = null;

                // A pause or abandon requested while the child was finishing takes effect here,
                // between files. When paused, activeDownloader stays null, so resuming starts the
                // next queued file.
                switch (state) {
                    case DOWNLOADING:
                        startNextDownload();
                        break;
                    case PAUSING:
                        pauseComplete(pauseCause);
                        break;
                    case ABANDONING:
                        abandonComplete(abandonCause);
                        break;
                    default:
                        LOG.warn("Unexpected child contentDownloadComplete(): state=%s, file=%s",
                                state, logFileName);
                }
            }

            @Override
            public void contentDownloadPaused(DownloadStatus.PauseCause cause) {
                // A child that pauses on its own while the set is downloading is treated as an
                // error, and the whole set is abandoned.
                switch (state) {
                    case DOWNLOADING:
                        //shouldn't see a child pause if we're in download state
                        LOG.warn("Unexpected child contentDownloadPaused(%s): state=%s, file=%s",
                                cause, state, logFileName);
                        abandon(DownloadStatus.AbandonCause.Error);
                        break;
                    case PAUSING:
                        pauseComplete(cause);
                        break;
                    case ABANDONING:
                        //continue doing this and wait until the child reports abandoned
                        break;
                    default:
                        LOG.warn("Unexpected child contentDownloadPaused(%s): state=%s, file=%s",
                                cause, state, logFileName);
                }
            }
        });
    }

    /**
     * Runs on analysisExecutor. The local files list shadows the field and holds each element's
     * asset file in element order, and disk usage is summed using the directory's per-file
     * accounting. Success and failure are both posted through eventAdder, so state and listener
     * changes run as events.
     */
    private void analyseFile() {
        state = State.ANALYSING;
        analysisExecutor.execute(() -> {
            try {
                ExclusiveFileStoreDir dir = recordHandler.getDownloadDir();
                List<AssetFile> files = this.files.stream().map(dl -> dl.assetFile).collect(
                        Collectors.toList());
                VideoDownloadInfo videoInfo = analyser.analyseMultiFileVideo(dir, null, files, null,
                        null, null, recordHandler.createGpsFixProcessor(),
                        recordHandler.createAuditProcessor(), true);
                long spaceUsedOnDisk = files.stream().mapToLong(f -> dir.getSpaceConsumedByFile(
                        f.getSize())).sum();
                eventAdder.accept(() -> {
                    state = State.FINISHED;
                    downloadPipeState = new DownloadPipeState(spaceUsedOnDisk, videoInfo);
                    listener.contentDownloadComplete();
                });
            } catch (Throwable t) {
                LOG.error(t, "Analysis of multifile %s failed", remoteFilename);
                eventAdder.accept(() -> abandonComplete(DownloadStatus.AbandonCause.Error));
            }
        });
    }

    @Override
    public PipeController unitTest_getCurrentPipeController() {
        // Exposes the child's pipe controller, or null between children.
        return activeDownloader == null ? null : activeDownloader.unitTest_getCurrentPipeController();
    }
}
