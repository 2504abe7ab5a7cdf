package com.albenex.pss.importer.task;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * An import task that pipes one file of an import job into storage through the download pipeline
 * ({@link ImportFileUtil}), as a download of the job's import device, and reports how the download
 * ended and the media file it made.
 */
public class DownloadPipeImportTask implements ImportTask {

    private static final Log LOG = Log.makeLog();

    /** Who the import runs for, in a form that can be sent to a worker. */
    public static class AuditSessionDetails {
        public AuditUserMetadata auditUserMetadata;
        public String client;

        public AuditSessionDetails() {
        }

        public AuditSessionDetails(AuditSession auditSession) {
            this.auditUserMetadata = new AuditUserMetadata(auditSession == null ? null : auditSession.getUser());
            this.client = auditSession == null ? null : auditSession.getClient();
        }
    }

    /**
     * Which file to pipe: a file on disk at path, or, when zipPath is set, the entry path inside the
     * zip file zipFilename in the folder zipPath; the file name it is stored under; the device it is
     * stored for (the job's import device when null).
     */
    public static class PipeDetails {
        public AuditSessionDetails auditSession;
        public String path;
        public String zipPath;
        public String zipFilename;
        public String filename;
        public String deviceId;
    }

    /** How the pipe ended: the download's final state and status, and the media file made. */
    public static class PipeState {
        public DownloadState downloadState;
        public String status;
        public Long mediaFileId;

        public boolean isDone() {
            return downloadState == DownloadState.sDone;
        }
    }

    private final long taskId;
    private final ImportJob job;
    private final AuditSession auditSession;
    private final PipeDetails pipeDetails;
    private final ResultHandler<PipeState> callback;

    public DownloadPipeImportTask(long taskId, ImportJob job, AuditSession auditSession, PipeDetails pipeDetails,
            ResultHandler<PipeState> callback) {
        this.taskId = taskId;
        this.job = job;
        this.auditSession = auditSession;
        this.pipeDetails = pipeDetails;
        this.callback = callback;
    }

    public long getTaskId() {
        return taskId;
    }

    @Override
    public ImportJob getJob() {
        return job;
    }

    @Override
    public void run(Logic logic) {
        AsyncResult<PipeState> result;
        try {
            result = AsyncResult.succeededResult(pipe(logic));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = AsyncResult.failedResult(e);
        } catch (IOException | RuntimeException e) {
            LOG.error(e, "Import task %s: piping %s failed", taskId, pipeDetails.path);
            result = AsyncResult.failedResult(e);
        }
        callback.handle(result);
    }

    private PipeState pipe(Logic logic) throws IOException, InterruptedException {
        if (job == null) {
            throw new IllegalStateException("Import task " + taskId + " has no job");
        }
        Path source = pipeDetails.zipPath != null
                ? logic.importLogic().getFileSystemForResource(Paths.get(pipeDetails.zipPath), pipeDetails.zipFilename)
                        .getPath("/", pipeDetails.path)
                : Paths.get(pipeDetails.path);
        String filename = pipeDetails.filename != null ? pipeDetails.filename : source.getFileName().toString();
        String deviceId = pipeDetails.deviceId != null ? pipeDetails.deviceId
                : "import-" + (job.getProfileName() != null ? job.getProfileName() : "default");
        DeviceController device = logic.deviceLogic().findOrAddDeviceController(deviceId);
        DownloadImpl download;
        try (InputStream in = Files.newInputStream(source)) {
            download = ImportFileUtil.importFile(device, filename, Files.size(source), in, null, auditSession, null);
        }
        PipeState state = new PipeState();
        state.downloadState = download.getState();
        state.status = String.valueOf(download.getStatus());
        state.mediaFileId = download.getMediaFile() != null ? download.getMediaFile().getId() : null;
        LOG.info("Import job %s: %s piped as %s (%s)", job.getSignature(), filename, state.mediaFileId, state.downloadState);
        return state;
    }
}
