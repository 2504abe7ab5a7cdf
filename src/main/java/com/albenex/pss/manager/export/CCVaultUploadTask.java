package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultTokenManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadService;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.SliceInputStream;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

/**
 * Uploads a file of an export to the vault this server is registered with as a device, through the
 * vault's upload client:
 * requests the upload (a manifest signed by this server's vault device), sends the chunks the
 * vault asks for, completes and verifies the upload, and then records the file as uploaded in the
 * job's upload record, so that a rerun skips it. The files of one job go to one vault incident
 * (named from the job), in one group per recording device unless a group is given.
 */
public class CCVaultUploadTask extends ExportTask {

    /** A file to upload, with an optional metadata file. */
    public static class ExportFile extends OffsiteUploadExportFile {
        public ExportFile(VideoFile videoFile, ExportTempFile artefact, String name, Date start, Date end, ExportTempFile metadataFile) {
            super(videoFile, artefact, name, start, end, metadataFile);
        }
    }

    private Device device;
    private String urn;
    private ExportFile file;
    private String groupId;

    public CCVaultUploadTask(ExportTaskHelper helper) {
        super(helper);
        addProgressStep("Uploading to the vault", 100, 1000);
    }

    /**
     * @param device - the device that recorded the file
     * @param urn - the video's URN, empty for converted footage
     * @param groupId - the upload group the file belongs to, null for none
     */
    public CCVaultUploadTask initialise(Device device, String urn, ExportFile file, String groupId) {
        this.device = device;
        this.urn = urn;
        this.file = file;
        this.groupId = groupId;
        file.addInputsTo(this);
        return this;
    }

    @Override
    protected void doRun() throws Throwable {
        if (!helper.shouldRunTaskEvenForSimulatedRun()) {
            advanceProgress();
            return;
        }
        CCVaultHelper vault = helper.getLogic().ccVaultLogic().getHelper();
        if (vault == null || !vault.isEnabled()) {
            throw new ExportException("The vault is not set up on this server");
        }
        if (vault.getMode() != CCVaultMode.V1_DEVICE) {
            // the upload request form (a manifest signed by the device) is that of the device mode
            throw new ExportException("Uploading to the vault in " + vault.getMode() + " mode is not available on this server");
        }
        File source = file.artefact != null ? file.artefact.getLocalFile()
                : new File(accessVideo(new ExportVideoFileSpec(file.videoFile, helper.getOriginalFile(file.videoFile), 0, 0, null, 0, 0))
                        .getLocalPath());
        String signature = helper.getJob().getSignature();
        String incidentId = nameUuid("incident", signature);
        String group = groupId != null ? groupId : nameUuid("group", signature + "/" + (device == null ? "" : device.getId()));
        String videoId = StringUtil.isNotEmpty(urn) ? urn : nameUuid("video", signature + "/" + file.name);

        CCVaultServiceManager service = vault.getVaultServiceManager();
        CCVaultUploadService uploads = new CCVaultUploadService(vault, new CCVaultTokenManager(vault));
        CCVaultController controller = vault.initVaultController(1);
        vault.registerController(controller);
        try {
            CCVaultUploadMetadata metadata = CCVaultUploadMetadata.forFile(vault, incidentId, group, videoId, source, file.name,
                    file.start == null ? null : file.start.toInstant(), file.end == null ? null : file.end.toInstant());
            String answer = await(r -> uploads.requestUpload(incidentId, metadata, service, 0, 0L, controller, 0, r));
            FileMappedUpload upload = vault.mapUploadRequest(answer, incidentId);
            int chunkCount = upload.files.stream().mapToInt(f -> f.chunks == null ? 0 : f.chunks.size()).sum();
            int sent = 0;
            for (FileData fileData : upload.files) {
                for (Chunk chunk : fileData.chunks) {
                    helper.checkCancelled();
                    CCVaultUploadTask.<Void>await(r -> uploads.uploadChunk(service, chunk,
                            () -> new SliceInputStream(new FileInputStream(source), chunk.chunkStart, chunk.length), 0, 0L, controller, null, r));
                    updateProgress(++sent * 100 / chunkCount);
                }
                CCVaultUploadTask.<Void>await(r -> uploads.completeUpload(upload.path, vault.checksumFromFileData(fileData), service, 0, 0L,
                        controller, 0, r));
                CCVaultUploadService.Verification verification =
                        await(r -> uploads.verifyUpload(upload.path, vault.checksumFromFileData(fileData), service, 0, 0L, controller, r));
                if (!verification.verified) {
                    throw new ExportException("The vault did not verify the upload of " + file.name);
                }
            }
            if (controller != null) {
                controller.success(CCVaultServiceType.UPLOAD, Instant.now());
            }
        } catch (Throwable t) {
            if (controller != null) {
                controller.failed(CCVaultServiceType.UPLOAD, t, false);
            }
            throw t;
        } finally {
            vault.unregisterController(controller);
        }
        CCVaultUploadRecord record = helper.getJob().getCcVaultIncidentUploadRecord();
        if (record != null) {
            record.setCompleted(file.name);
        }
    }

    private static String nameUuid(String kind, String name) {
        return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** Runs a step of the upload client and waits for its result; its failure is thrown. */
    private static <T> T await(Consumer<ResultHandler<T>> step) throws Throwable {
        CompletableFuture<T> future = new CompletableFuture<>();
        step.accept(res -> {
            if (res.succeeded()) {
                future.complete(res.result());
            } else {
                future.completeExceptionally(res.cause() != null ? res.cause() : new ExportException("Vault upload failed"));
            }
        });
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
