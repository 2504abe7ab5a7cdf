/*
 * Probes the file of one import task through FileProbeHandler.probeFileType. A file inside a zip
 * is first copied to a uniquely named temporary file, which is deleted afterwards. Capability
 * limits come from the task's import profile, while the ffprobe tool path and HEIC switch come
 * from InitSettings.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.task.FileProbeImportTask;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class FileProbeResourceHandler {
    private static final Log LOG = Log.makeLog();
    private final Logic logic;

    public FileProbeResourceHandler(Logic logic) {
        this.logic = logic;
    }

    /**
     * Returns an empty MediaFileConversionInfo for DASHZIP tasks without running ffprobe.
     * Otherwise it returns what probeFileType gives, which can be null.
     */
    public MediaFileConversionInfo probeFileType(InitSettings initSettings, FileProbeImportTask task) throws InterruptedException, IOException {
        String path = task.getPath();
        MediaFileConversionInfo conversionInfo;
        File tempFile = null;

        try {
            if (task.isInZip()) {
                FileSystem zipFileSystem = logic.importLogic().getFileSystemForResource(Paths.get(task.getZipPath()), task.getZipFilename());
                Path sourcePath = zipFileSystem.getPath("/", task.getPath());
                // The UUID prefix keeps tasks that share a filename from colliding, since
                // Files.copy without options fails when the target exists.
                tempFile = new File(logic.getAppTempDir(), UUID.randomUUID() + "_" + task.getFilename());
                Files.copy(sourcePath, tempFile.toPath());
                path = tempFile.toPath().toString();
            }
            if (task.getFileType() == PssFileType.DASHZIP) {
                return new MediaFileConversionInfo();
            }
            // The first four values are taken from the import profile, while the last is
            // Mp4FileVideoSource.Mp4BoxSearchDepth.SHORT.maxReads.
            FileProbeCapability fileProbeCapability = new FileProbeCapability(
                    task.getImportProfile().getProfile().videoResolutionLimit,
                    task.getImportProfile().getProfile().videoTranscodeBitRate,
                    task.getImportProfile().getProfile().bmpSizeLimit,
                    task.getImportProfile().getProfile().gifSizeLimit,
                    Mp4FileVideoSource.Mp4BoxSearchDepth.SHORT.maxReads);
            conversionInfo = FileProbeHandler.probeFileType(
                    initSettings.getFfprobeTool(), task.getFilename(), path, fileProbeCapability, initSettings.enableHeicLib());
            if (conversionInfo != null) {
                LOG.info("%s conversion: %s", task.getFilename(), MetadataGsonBuilder.createSimpleGson().toJson(conversionInfo));
            }
        } finally {
            // The temporary copy is removed even when probing throws; the result of delete is
            // ignored.
            if (tempFile != null) {
                tempFile.delete();
            }
        }
        return conversionInfo;
    }
}
