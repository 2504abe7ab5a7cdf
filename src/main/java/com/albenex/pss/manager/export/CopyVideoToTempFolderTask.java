package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.VideoFile;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copies a video into the export's temp directory: a single file video as one temp file, a
 * multi-file video as one temp file per asset file (mapped by the asset file's metadata).
 */
public class CopyVideoToTempFolderTask extends CopyDeviceFileToTempFolderTask {

    private final VideoFile video;
    private final Map<AssetFileMetadata, ExportTempFile> assetFiles = new LinkedHashMap<>();
    private final Map<AssetFileMetadata, AssetFile> sources = new LinkedHashMap<>();

    public CopyVideoToTempFolderTask(ExportTaskHelper helper, VideoFile video) {
        super(helper, video);
        this.video = video;
    }

    @Override
    public void makeOutput() {
        if (!video.isMultiFile()) {
            super.makeOutput();
            return;
        }
        if (!assetFiles.isEmpty()) {
            return;
        }
        for (AssetFile af : video.getFiles()) {
            AssetFileMetadata key = new AssetFileMetadata(af);
            assetFiles.put(key, new ExportTempFile(this, false, af.getName(), af.getSize(), true));
            sources.put(key, af);
        }
    }

    /** The temp copy of each asset file of a multi-file video (empty for a single file video). */
    public Map<AssetFileMetadata, ExportTempFile> getAssetFileToTmpFileMap() {
        return assetFiles;
    }

    @Override
    protected void doRun() throws Throwable {
        if (!video.isMultiFile()) {
            super.doRun();
            return;
        }
        if (helper.shouldRunTaskEvenForSimulatedRun()) {
            try (LockedFileStoreDir dir = helper.getLogic().fileStorageLogic().getLockedStoreDir(video, false)) {
                for (Map.Entry<AssetFileMetadata, ExportTempFile> e : assetFiles.entrySet()) {
                    String name = sources.get(e.getKey()).getName();
                    File target = e.getValue().getNamedTargetFile(name, true);
                    dir.file(name).copyTo(target);
                }
            }
        }
        advanceProgress();
    }
}
