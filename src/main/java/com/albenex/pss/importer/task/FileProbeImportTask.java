package com.albenex.pss.importer.task;

import com.albenex.pss.importer.FileProbeResourceHandler;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.io.IOException;

/**
 * An import task that probes one file of an import job to decide how it is converted, and reports
 * the conversion info (or the failure) to its callback. The file is either on disk at path, or,
 * when zipPath is set, the entry path inside the zip file zipFilename in the folder zipPath. The
 * job's import profile is read when the task runs.
 */
public class FileProbeImportTask implements ImportTask {
    private static final Log LOG = Log.makeLog();

    private final long taskId;
    private final ImportJob job;
    private final FileProbeDetails details;
    private final ResultHandler<MediaFileConversionInfo> callback;

    public FileProbeImportTask(long taskId, ImportJob job, FileProbeDetails details, ResultHandler<MediaFileConversionInfo> callback) {
        this.taskId = taskId;
        this.job = job;
        this.details = details;
        this.callback = callback;
    }

    @Override
    public ImportJob getJob() {
        return job;
    }

    @Override
    public void run(Logic logic) {
        AsyncResult<MediaFileConversionInfo> result;
        try {
            result = AsyncResult.succeededResult(new FileProbeResourceHandler(logic).probeFileType(logic.getInitSettings(), this));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = AsyncResult.failedResult(e);
        } catch (IOException | RuntimeException e) {
            LOG.error(e, "Import task %s: probing %s failed", taskId, details.path);
            result = AsyncResult.failedResult(e);
        }
        callback.handle(result);
    }

    /** Path of the file, or of the entry within the zip. */
    public String getPath() {
        return details.path;
    }

    public boolean isInZip() {
        return details.zipPath != null;
    }

    public String getZipPath() {
        return details.zipPath;
    }

    public String getZipFilename() {
        return details.zipFilename;
    }

    public String getFilename() {
        return details.filename;
    }

    public PssFileType getFileType() {
        return details.fileType;
    }

    public ImportProfile getImportProfile() {
        return job == null ? null : job.getProfile();
    }
}
