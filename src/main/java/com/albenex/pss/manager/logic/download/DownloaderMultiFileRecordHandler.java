/*
 * Declares the record side of a download whose content is a directory of asset files. It gives a
 * download task per asset in the locked directory and creates, resets or saves asset records with
 * their provided or calculated digests. It also cleans up replaced assets and supplies processors
 * for GPS fixes and audit entries.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.download.AuditProcessor;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;

import java.util.Collection;

/**
 * Record handler of a download into a directory of asset files.
 */
public interface DownloaderMultiFileRecordHandler extends DownloaderFileRecordHandler {

    DownloadTaskDto getAssetFileDownloadTask(String localAssetFileName, long fileSize, PipeOperationMode pipeOperationMode);

    ExclusiveFileStoreDir getDownloadDir();

    Collection<AssetFile> getAssetFiles();

    AssetFile saveNewAssetFile(String name, long size, FileDigest providedDigest);

    AssetFile resetAssetFile(AssetFile assetFile, long size, FileDigest providedDigest);

    /**
     * Takes the digest calculated from the stored data, unlike the provided digest given when the
     * record is created or reset.
     */
    AssetFile saveDownloadedAssetFile(AssetFile assetFile, Digest calculatedDigest);

    void cleanupReplacedAssetFiles(AssetFile assetFile);

    GpsFixProcessor createGpsFixProcessor();

    AuditProcessor createAuditProcessor();
}
