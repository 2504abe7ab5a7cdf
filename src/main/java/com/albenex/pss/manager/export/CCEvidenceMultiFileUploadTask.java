package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uploads a multi-file recording (all its asset files) to the evidence service, as one upload of
 * the recording's files (see {@link CCVaultUploadTask}); each asset file is copied from the
 * video's store directory into the export's temp directory first.
 */
public class CCEvidenceMultiFileUploadTask extends CCVaultUploadTask {

    private VideoFile videoFile;

    private CCEvidenceMultiFileUploadTask(ExportTaskHelper helper) {
        super(helper);
    }

    public static CCEvidenceMultiFileUploadTask create(ExportTaskHelper helper) {
        return new CCEvidenceMultiFileUploadTask(helper);
    }

    public CCEvidenceMultiFileUploadTask initialise(VideoFile videoFile) {
        this.videoFile = videoFile;
        initialise(videoFile.getDevice(), videoFile.getUrn(), new ExportFile(videoFile, null, videoFile.getName(),
                videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), null), null);
        return this;
    }

    @Override
    protected Map<String, File> localFiles() throws Throwable {
        Map<String, File> files = new LinkedHashMap<>();
        try (LockedFileStoreDir dir = helper.getLogic().fileStorageLogic().getLockedStoreDir(videoFile, false)) {
            for (AssetFile asset : videoFile.getFiles()) {
                File local = helper.createTempFile("asset", "-" + new File(asset.getName()).getName());
                dir.file(asset.getName()).copyTo(local);
                files.put(asset.getName(), local);
            }
        }
        return files;
    }
}
