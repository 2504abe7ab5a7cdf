package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.util.StopWatch;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Fetches the content of one download (a single file, a multi-file recording or a synthesised
 * photo) into its file space, reporting to a ContentDownloadListener. DownloadImpl drives it:
 * start or resume, pause, abandon, mothball and restore, then reads the results once complete.
 */
public interface DownloaderFileContentDownloader {

    void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
            DownloaderSingleFileContentDownloader.ContentDownloadListener listener) throws IOException;

    void pause(DownloadStatus.PauseCause cause);

    void abandon(DownloadStatus.AbandonCause cause);

    /**
     * Removes whatever a failed or abandoned download left behind.
     */
    void cleanupDownload();

    DownloadSignatureRetrievalResult getSignatureResult();

    DownloadPipeState getCompletedPipeState();

    VideoFileTrustedTimestamp getTrustedTimestamp();

    StopWatch getDownloadTime();

    boolean isSuitableForMothballing(boolean downloadedOffsetKnown);

    /**
     * Saves the state needed to resume the download later.
     */
    DownloaderMothballedContentRecord mothball();

    /**
     * Restores a mothballed download; returns the number of bytes already downloaded.
     */
    long restoreFromMothball(DownloaderMothballedContentRecord record);

    DownloaderFileFetchInitiator getFetchInitiator();

    /**
     * Whether a never-ending download can start again from the beginning; only single-file
     * downloads can.
     */
    default boolean canResetDownloadToBeginning() {
        return false;
    }

    default void resetDownloadToBeginning() {
        throw new UnsupportedOperationException("This download cannot be reset");
    }

    PipeController unitTest_getCurrentPipeController();
}
