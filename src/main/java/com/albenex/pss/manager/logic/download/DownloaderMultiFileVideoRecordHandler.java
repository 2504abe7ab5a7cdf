/*
 * Keeps the database records for a multi-part video download: a video record found or created by
 * local name, and its asset files, one per part, stored in a locked directory. It builds per-part
 * download tasks that target files in that directory. It also creates, resets and marks asset
 * records as downloaded, and deletes the files of incomplete parts. Each save or delete opens its
 * own repository and commits at once, while the protected overrides supply the directory and video
 * record to the base handler.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreNode;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.TimeRangeFilter;
import com.albenex.pss.manager.repositories.AssetFileRepository;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.util.Log;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

public class DownloaderMultiFileVideoRecordHandler extends DownloaderBaseVideoRecordHandler
        implements DownloaderMultiFileRecordHandler {
    private static final Log LOG = Log.makeLog();

    private ExclusiveFileStoreDir downloadDir;
    private Collection<AssetFile> assetFiles;

    public DownloaderMultiFileVideoRecordHandler(Logic logic, DeviceController deviceController,
            String localFilename, String remoteFilename, long fileSize, Date mtime, PssFileType fileType,
            GeoFixEntry.GeoLocationSource locationSource, TimeRangeFilter gpsFilter,
            boolean preferExistingVideoStartTime, GeoLocation importLocation) {
        super(logic, deviceController, localFilename, remoteFilename, fileSize, mtime, fileType,
                locationSource, gpsFilter, preferExistingVideoStartTime, importLocation);
    }

    @Override
    public DownloadTaskDto getAssetFileDownloadTask(String localAssetFileName, long fileSize,
            PipeOperationMode pipeOperationMode) {
        // Part tasks use the UNKNOWN file type, a target file in downloadDir named after the part,
        // and the current time. downloadDir must already be set by lockDownloadNode or
        // setDownloadNode.
        return new DownloadTaskDto(deviceController.getDid(), PssFileType.UNKNOWN,
                downloadDir.file(localAssetFileName).toExclusiveRef(), fileSize,
                null, null, localAssetFileName, System.currentTimeMillis(), locationSource, gpsFilter,
                true, pipeOperationMode);
    }

    @Override
    protected void initDeviceFile() {
        VideoFileUpdater videoFileUpdater = logic.dependencyResolver().getInstanceOf(VideoFileUpdater.class);
        videoFile = videoFileUpdater.saveOrGetByLocalFileName(getDevice(), localFilename, true);
        // assetFiles is the video record's own list, so new asset files added below also appear in
        // that record's collection.
        assetFiles = videoFile.getFiles();
    }

    @Override
    protected void lockDownloadNode() throws FileStoreLockException {
        downloadDir = logic.getExclusiveFileStoreDir(getDeviceFile());
    }

    @Override
    protected ExclusiveFileStoreNode getDownloadNode() {
        return downloadDir;
    }

    @Override
    public ExclusiveFileStoreDir getDownloadDir() {
        return downloadDir;
    }

    @Override
    protected void setDownloadNode(ExclusiveFileStoreNode node) {
        // The cast requires the node to be a directory; any other node type throws
        // ClassCastException.
        downloadDir = (ExclusiveFileStoreDir)node;
    }

    @Override
    public Collection<AssetFile> getAssetFiles() {
        return assetFiles;
    }

    @Override
    public AssetFile saveNewAssetFile(String name, long size, FileDigest providedDigest) {
        AssetFile assetFile = new AssetFile(videoFile, name, size);
        if (providedDigest != null) {
            assetFile.addDigest(providedDigest);
        }
        // The record is saved before it joins the in-memory list, so a failed save leaves the list
        // unchanged.
        saveAssetFile(assetFile);
        assetFiles.add(assetFile);
        return assetFile;
    }

    @Override
    public AssetFile resetAssetFile(AssetFile assetFile, long size, FileDigest providedDigest) {
        // Clears the okay flag and all earlier digests so the part counts as not downloaded; the
        // provided digest, if any, becomes the only one.
        assetFile.setContentOkay(false);
        assetFile.setSize(size);
        assetFile.getDigests().clear();
        if (providedDigest != null) {
            assetFile.addDigest(providedDigest);
        }
        saveAssetFile(assetFile);
        return assetFile;
    }

    @Override
    public AssetFile saveDownloadedAssetFile(AssetFile assetFile, Digest calculatedDigest) {
        assetFile.setContentOkay(true);
        if (calculatedDigest != null) {
            // The calculated digest is tagged as created at download time and kept alongside any
            // digest supplied at creation.
            assetFile.addDigest(new FileDigest(FileDigest.WhenCreated.DOWNLOAD, calculatedDigest));
        }
        saveAssetFile(assetFile);
        return assetFile;
    }

    @Override
    protected void cleanupIncompleteDownloadFiles() {
        // When no part is complete, the whole directory is deleted; otherwise only the files of
        // incomplete parts are removed. Nothing is done with no asset files or no directory.
        if (!assetFiles.isEmpty() && downloadDir != null) {
            if (!assetFiles.stream().anyMatch(f -> f.isContentOkay())) {
                LOG.info("Cleaning up directory with only incomplete assets: %s",
                        downloadDir.getFileName());
                downloadDir.deleteNow();
            } else {
                for (AssetFile af : assetFiles.stream().filter(
                        f -> !f.isContentOkay()).collect(Collectors.toList())) {
                    LOG.info("Cleaning up incomplete asset: %s", af.getName());
                    downloadDir.file(af.getName()).deleteNow();
                }
            }
        }
    }

    @Override
    public void cleanupReplacedAssetFiles(AssetFile assetFile) {
        deleteAssetFile(assetFile);
    }

    @Override
    public GpsFixProcessor createGpsFixProcessor() {
        return GpsFixProcessor.create(logic, getDevice(), getMediaFileStartDate(),
                getMediaFileEndDate(),
                logic.getInitSettings().getVehicleGpsFixMinimumTimeBetweenSamplesMs());
    }

    @Override
    public AuditProcessor createAuditProcessor() {
        return new AuditProcessor(logic, getDevice());
    }

    @Override
    public void cleanupDownload() {
        // unreserve is true only when no asset file is okay, and it is passed to the base cleanup.
        // For example, with one of three parts complete it is false.
        boolean unreserve = assetFiles.stream().noneMatch(AssetFile::isContentOkay);
        cleanupDownload(unreserve);
    }

    private void deleteAssetFile(AssetFile assetFile) {
        EntityRepositoryFactory entityRepositoryFactory = logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
        // Each delete uses its own repository, which try-with-resources closes after the change is
        // committed.
        try (AssetFileRepository assetFileRepo = entityRepositoryFactory.create(AssetFileRepository.class)) {
            assetFileRepo.delete(assetFile);
            assetFileRepo.saveChanges();
        }
    }

    private void saveAssetFile(AssetFile assetFile) {
        EntityRepositoryFactory entityRepositoryFactory = logic.dependencyResolver().getInstanceOf(EntityRepositoryFactory.class);
        try (AssetFileRepository assetFileRepo = entityRepositoryFactory.create(AssetFileRepository.class)) {
            // Records not yet stored are inserted and stored ones are updated; saveChanges commits
            // either case.
            if (assetFile.isTransient()) {
                assetFileRepo.save(assetFile);
            } else {
                assetFileRepo.update(assetFile);
            }
            assetFileRepo.saveChanges();
        }
    }
}
