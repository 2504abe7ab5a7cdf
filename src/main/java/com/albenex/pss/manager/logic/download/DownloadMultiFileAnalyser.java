package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.device.gps.GpsFixProcessor;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.download.AuditProcessor;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Analyses the asset files of a multi-file recording, once all are stored in its directory, into
 * the facts of the video record.
 */
public interface DownloadMultiFileAnalyser {

    /**
     * @param tags tags given with the upload, or null
     * @param recordingStart start of the recording when known before analysis, or null
     * @param location location to use when the assets carry none, or null
     * @param operator operator to use when the assets name none, or null
     * @param gpsFixProcessor receives the GPS fixes found in the assets, or null
     * @param auditProcessor receives the device audit log found in the assets, or null
     * @param calculateDigests whether to work out the digests of the assets
     */
    VideoDownloadInfo analyseMultiFileVideo(ExclusiveFileStoreDir dir, Map<String, String> tags,
            Collection<AssetFile> assetFiles, Date recordingStart, GeoLocation location,
            DeviceOperatorMetadata operator, GpsFixProcessor gpsFixProcessor, AuditProcessor auditProcessor,
            boolean calculateDigests);

    /** For pushed uploads, whose assets come with digests and whose GPS and audit data are not read. */
    default VideoDownloadInfo analyseMultiFileVideo(ExclusiveFileStoreDir dir, Collection<AssetFile> assetFiles,
            Map<String, String> tags) {
        return analyseMultiFileVideo(dir, tags, assetFiles, null, null, null, null, null, false);
    }
}
