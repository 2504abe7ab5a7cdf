/*
 * Supplies download content by extracting one frame from an already stored video at a given
 * offset, instead of fetching bytes from a device. startOrResumeDownload runs the whole job on the
 * analysis executor. generatePhotos runs ffmpeg into a temp file, hashes it, builds photo metadata
 * and copies the result into the download's file store file. Optional trusted timestamping
 * follows, then the listener is told the download completed or was abandoned. Results stay in
 * fields that the getters read afterwards, and mothballing, pausing and abandoning do nothing.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.export.FfmpegCommandBuilder;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileSpaceFileSize;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.micrometer.MetricsRecorder;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.TimestampService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Produces a photo by extracting a single frame from a stored video file.
 */
public class SynthesizedPhotoContentDownloader implements DownloaderFileContentDownloader {

    private static final Log LOG = Log.makeLog();
    /**
     * Shared by all instances, so concurrent conversions get distinct temp file names and ffmpeg
     * descriptions.
     */
    private static final AtomicInteger conversionOperationId = new AtomicInteger();
    private final Logic logic;
    private final String fileName;
    private final SyntheticPhotoDownloadSpec syntheticPhotoSpec;
    private final Supplier<DownloadTaskDto> downloadTaskProvider;

    /**
     * Resumed when the job starts and never paused by this class.
     */
    protected StopWatch downloadTime = new StopWatch();
    private DownloadPipeState downloadPipeState;
    private DownloadSignatureRetrievalResult signatureResult;
    private VideoFileTrustedTimestamp trustedTimestamp;

    public SynthesizedPhotoContentDownloader(Logic logic, SyntheticPhotoDownloadSpec syntheticPhotoSpec, String fileName,
        Supplier<DownloadTaskDto> downloadTaskProvider) {
        this.logic = logic;
        this.syntheticPhotoSpec = syntheticPhotoSpec;
        this.fileName = fileName;
        this.downloadTaskProvider = downloadTaskProvider;
    }

    @Override
    public void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
        DownloaderSingleFileContentDownloader.ContentDownloadListener listener) {
        // The first executor is not used; all work, including running ffmpeg, happens on the
        // analysis executor.
        analysisExecutor.execute(() -> {
            downloadTime.resume();
            // The exclusive file store handle is closed before timestamping and before the
            // listener is notified.
            try (ExclusiveFileStoreFile photoFile = logic.fileStorageLogic()
                .resolveExclusive(downloadTaskProvider.get().getFileToken())) {
                downloadPipeState = generatePhotos(logic, syntheticPhotoSpec, fileName, photoFile);
            } catch (IOException e) {
                LOG.error(e, "Could not open the photo file of %s", fileName);
                downloadPipeState = null;
            }
            // Null means generation failed, since generatePhotos turns every throwable into a null
            // result.
            if (downloadPipeState != null) {
                // A synthesized photo never carries a device signature.
                signatureResult = DownloadSignatureRetrievalResult.noSignature();
                // The timestamp covers the photo's SHA-256 digest. If timestamping fails, the
                // download is abandoned even though the photo was already written.
                if (logic.getInitSettings().getTrustedTimestamping()) {
                    TimestampService timestampService = new TimestampService(logic);
                    try {
                        trustedTimestamp =
                            timestampService.generateTimestamp(fileName, downloadPipeState.getVideoInfo().getFileDigest());
                    } catch (Exception e) {
                        LOG.error(e, "Failed to retrieve trusted timestamp for %s", fileName);
                        listener.contentDownloadAbandoned(DownloadStatus.AbandonCause.Error);
                        return;
                    }
                }
                listener.contentDownloadComplete();
            } else {
                listener.contentDownloadAbandoned(DownloadStatus.AbandonCause.Error);
            }
        });
    }

    /**
     * Never throws; any failure is logged and reported as null. On success, returns the stored
     * size and the photo metadata.
     */
    public static DownloadPipeState generatePhotos(Logic logic, SyntheticPhotoDownloadSpec syntheticPhotoSpec, String fileName,
        ExclusiveFileStoreFile downloadFile) {
        try {
            int conversionId = conversionOperationId.incrementAndGet();
            File outputPhoto = null;
            VideoFile videoFile = syntheticPhotoSpec.getSourceVideo();
            try (LockedFileStoreFile file = logic.getLockedFileStoreFile(videoFile);
                TempFileAccess fileTempAccess = logic.tempFileAccessLogic().access(file)) {
                // For example, id 7 with fileName "a.jpg" gives a temp file named "7-a.jpg" in the
                // download temp directory.
                outputPhoto = new File(logic.getDownloadTempDir(), conversionId + "-" + fileName);
                LOG.info("Generating photo capture %s: '%s' for file %s", conversionId, fileName, videoFile.getName());
                FfmpegCommandBuilder ffmpegCmd =
                    new FfmpegCommandBuilder(logic.getInitSettings(), logic.dependencyResolver().getInstanceOf(MetricsRecorder.class));
                ffmpegCmd.setDescription("ffmpeg-photo-" + conversionId);
                // Placed before the input, so ffmpeg seeks to the offset before decoding. An
                // offset of 1500 becomes "1500ms".
                ffmpegCmd.add("-ss", syntheticPhotoSpec.getOffsetMs() + "ms");
                ffmpegCmd.inputSingleFile(fileTempAccess);
                // Only a single video frame is written, at quality 2, near the best end of
                // ffmpeg's quality scale.
                ffmpegCmd.add("-frames:v", "1");
                ffmpegCmd.add("-q:v", "2");
                ffmpegCmd.outputFile(outputPhoto);
                ffmpegCmd.run(null, null);

                // The digest comes from the temp file before copying. The capture time is the
                // video's start plus the offset, and the dimensions and transform are taken from
                // the source video.
                VideoDownloadInfo vi = PhotoCaptureUtil.getDownloadInfoForPhotoCapture(null,
                    DigestController.createDigestData(outputPhoto, Digest.DigestType.SHA_256).get(0).digest,
                    PhotoCaptureUtil.getTimestampFromStartAndOffset(videoFile.getStartTimeStamp(), syntheticPhotoSpec.getOffsetMs()),
                    videoFile.getFrameWidth(), videoFile.getFrameHeight(), videoFile.getTransform());

                // The recorded size is the one the file store reports for the copy, not the temp
                // file's size.
                FileSpaceFileSize photoFileSize = downloadFile.copyFrom(outputPhoto);
                return new DownloadPipeState(photoFileSize.getSize(),vi);
            } finally {
                if (outputPhoto != null) {
                    outputPhoto.delete();
                }
            }
        } catch (Throwable e) {
            LOG.error("Error generating the photo: " + e.getMessage(), e);
            return null;
        }
    }

    @Override
    public long restoreFromMothball(DownloaderMothballedContentRecord mothballedContentRecord) {
        // Nothing is restored, so zero is returned; isSuitableForMothballing is always false for
        // this content.
        return 0; // not mothballable
    }

    @Override
    public void abandon(DownloadStatus.AbandonCause cause) {
        // don't need to do anything
    }

    @Override
    public void pause(DownloadStatus.PauseCause cause) {
        // no-op
    }

    @Override
    public void cleanupDownload() {
        // no-op
    }

    @Override
    public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
        return false;
    }

    @Override
    public DownloaderMothballedContentRecord mothball() {
        return null;
    }

    /**
     * This and the following result getters return null until the job has finished.
     */
    @Override
    public DownloadSignatureRetrievalResult getSignatureResult() {
        return signatureResult;
    }

    @Override
    public DownloadPipeState getCompletedPipeState() {
        return downloadPipeState;
    }

    @Override
    public VideoFileTrustedTimestamp getTrustedTimestamp() {
        return trustedTimestamp;
    }

    @Override
    public StopWatch getDownloadTime() {
        return downloadTime;
    }

    @Override
    public DownloaderFileFetchInitiator getFetchInitiator() {
        return null;
    }

    @Override
    public PipeController unitTest_getCurrentPipeController() {
        return null;
    }

}
