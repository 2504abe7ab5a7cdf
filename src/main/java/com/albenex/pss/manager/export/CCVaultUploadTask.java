package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultHelper;
import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultMode;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultTokenManager;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadMetadata;
import com.albenex.pss.manager.logic.ccvault.CCVaultUploadService;
import com.albenex.pss.manager.logic.ccvault.manifest.Hash;
import com.albenex.pss.manager.logic.ccvault.monitor.CCVaultServiceType;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.request.FileData;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.SliceInputStream;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Uploads a file of an export to the vault through the vault's upload client, in the vault's mode:
 * as the device this server is registered as (version 1), or with the version 2 server settings;
 * a recording exported to the evidence service goes there (the version 2 evidence mode, same
 * settings). It requests the upload (version 1: a manifest signed by this server's vault device;
 * version 2: the file's name, size and hash), sends the chunks the vault asks for through the
 * vault's chunk scheduler, completes and verifies the upload, and then records the file as
 * uploaded in the job's upload record, so that a rerun skips it. The files of one job go to one
 * vault incident (named from the job), in one group per recording device unless a group is given.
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
        CCVaultLogic vaultLogic = helper.getLogic().ccVaultLogic();
        // recordings exported to the evidence service go through its helper, other files through the vault's mode
        CCVaultHelper vault = helper.getJob().getProfileType() == ExportProfileType.CC_EVIDENCE_FILE
                ? vaultLogic.getEvidenceRecordingsHelper() : vaultLogic.getHelper();
        if (vault == null || !vault.isEnabled()) {
            throw new ExportException("The vault is not set up on this server");
        }
        Map<String, File> files = localFiles();
        String signature = helper.getJob().getSignature();
        String incidentId = nameUuid("incident", signature);
        String group = groupId != null ? groupId : nameUuid("group", signature + "/" + (device == null ? "" : device.getId()));
        Map<String, Hash> hashes = new LinkedHashMap<>();
        for (Map.Entry<String, File> f : files.entrySet()) {
            hashes.put(f.getKey(), new Hash(Hex.encodeHexString(DigestUtils.digest(DigestUtils.getSha256Digest(), f.getValue()))));
        }

        CCVaultServiceManager service = vault.getVaultServiceManager();
        CCVaultUploadService uploads = new CCVaultUploadService(vault, new CCVaultTokenManager(vault));
        CCVaultController controller = vault.initVaultController(1);
        vault.registerController(controller);
        try {
            if (vault.getMode() == CCVaultMode.V1_DEVICE) {
                // a device's manifest names one video file: one upload per file
                for (Map.Entry<String, File> f : files.entrySet()) {
                    String videoId = StringUtil.isNotEmpty(urn) && files.size() == 1 ? urn : nameUuid("video", signature + "/" + f.getKey());
                    CCVaultUploadMetadata metadata = CCVaultUploadMetadata.forFile(vault, incidentId, group, videoId, f.getValue(), f.getKey(),
                            file.start == null ? null : file.start.toInstant(), file.end == null ? null : file.end.toInstant());
                    upload(vault, service, uploads, controller, incidentId, group, metadata, Map.of(f.getKey(), f.getValue()), hashes);
                }
            } else {
                List<FileData> request = new ArrayList<>();
                for (Map.Entry<String, File> f : files.entrySet()) {
                    FileData data = new FileData();
                    data.name = f.getKey();
                    data.fileSize = f.getValue().length();
                    data.hash = hashes.get(f.getKey());
                    request.add(data);
                }
                upload(vault, service, uploads, controller, incidentId, group, CCVaultUploadMetadata.forFiles(group, request), files, hashes);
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

    /** The local files to upload, by the names they are uploaded under: the export file. */
    protected Map<String, File> localFiles() throws Throwable {
        File source = file.artefact != null ? file.artefact.getLocalFile()
                : new File(accessVideo(new ExportVideoFileSpec(file.videoFile, helper.getOriginalFile(file.videoFile), 0, 0, null, 0, 0))
                        .getLocalPath());
        return Map.of(file.name, source);
    }

    /** One upload: requested with the metadata, then each file's chunks sent, the file completed and verified. */
    private void upload(CCVaultHelper vault, CCVaultServiceManager service, CCVaultUploadService uploads, CCVaultController controller,
            String incidentId, String group, CCVaultUploadMetadata metadata, Map<String, File> files, Map<String, Hash> hashes)
            throws Throwable {
        String answer = await(r -> uploads.requestUpload(incidentId, metadata, service, 0, 0L, controller, 0, r));
        FileMappedUpload upload = vault.mapUploadRequest(answer, vault.getMode() == CCVaultMode.V2_EVIDENCE ? group : incidentId);
        for (FileData fileData : upload.files) {
            // a single file's answer may name it differently (version 1 answers with the vault's name)
            String name = files.containsKey(fileData.name) || files.size() != 1 ? fileData.name : files.keySet().iterator().next();
            File local = files.get(name);
            if (local == null) {
                throw new ExportException("The vault asked for " + fileData.name + ", which is not part of the upload");
            }
            sendChunks(helper.getLogic().ccVaultLogic().getChunkScheduler(), uploads, service, controller, fileData, local);
            fileData.hash = hashes.get(name);
            CCVaultUploadTask.<Void>await(r -> uploads.completeUpload(upload.path, vault.checksumFromFileData(fileData), service, 0, 0L,
                    controller, 0, r));
            CCVaultUploadService.Verification verification =
                    await(r -> uploads.verifyUpload(upload.path, vault.checksumFromFileData(fileData), service, 0, 0L, controller, r));
            if (!verification.verified) {
                throw new ExportException("The vault did not verify the upload of " + name);
            }
        }
    }

    /**
     * Sends the chunks of the file through the vault's chunk scheduler, which runs the chunks of
     * higher priority jobs first: the job is registered, its chunks are queued once the scheduler
     * starts it, and the job is finished once they have all been sent (the first failure is thrown).
     */
    private void sendChunks(CCVaultChunkUploadScheduler scheduler, CCVaultUploadService uploads, CCVaultServiceManager service,
            CCVaultController controller, FileData fileData, File source) throws Throwable {
        List<Chunk> chunks = fileData.chunks == null ? List.of() : fileData.chunks;
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch sent = new CountDownLatch(chunks.size());
        AtomicReference<Throwable> failure = new AtomicReference<>();
        AtomicInteger done = new AtomicInteger();
        CCVaultChunkUploadScheduler.UploadJob job = scheduler.registerExportJob(helper.getJob(), started::countDown);
        try {
            started.await();
            List<CCVaultPrioritisedChunk> queued = new ArrayList<>();
            for (Chunk chunk : chunks) {
                queued.add(new CCVaultPrioritisedChunk(helper.getJob().getPriority(), release -> uploads.uploadChunk(service, chunk,
                        () -> new SliceInputStream(new FileInputStream(source), chunk.chunkStart, chunk.length), 0, 0L, controller, null, res -> {
                            if (res.failed()) {
                                failure.compareAndSet(null, res.cause() != null ? res.cause() : new ExportException("Vault chunk upload failed"));
                            } else {
                                updateProgress(done.incrementAndGet() * 100 / chunks.size());
                            }
                            release.run();
                            sent.countDown();
                        })));
            }
            scheduler.addChunks(helper.getJob(), queued);
            while (!sent.await(1, TimeUnit.SECONDS)) {
                if (helper.isCancelled() || failure.get() != null) {
                    queued.forEach(CCVaultPrioritisedChunk::abandon);
                    helper.checkCancelled();
                    break;
                }
            }
        } finally {
            job.finish();
        }
        if (failure.get() != null) {
            throw failure.get();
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
