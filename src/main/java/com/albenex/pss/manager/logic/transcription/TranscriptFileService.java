/*
 * Creates, discards and reads transcript files for transcript jobs by pairing the repository,
 * which owns records and reserved space, with the content store, which holds the bytes. Creation
 * runs in order: reserve a record sized to the UTF-8 bytes, attach it to the job, then write. If
 * the write fails, the rejected file is removed, and the job is detached only when the repository
 * says so. Reading checks the stored text against the recorded size before parsing it as a
 * transcription result.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.transcription.model.AutomatedTranscription;
import com.albenex.pss.manager.transcription.model.json.JsonToResultConvertor;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TranscriptFileService {
    private static final Log LOG = Log.makeLog();

    private final TranscriptFileRepository repository;
    private final TranscriptFileContentStore contentStore;

    public TranscriptFileService(TranscriptFileRepository repository,
            TranscriptFileContentStore contentStore) {
        this.repository = repository;
        this.contentStore = contentStore;
    }

    public void createAndPopulateTranscriptFile(
            TranscriptJob transcriptJob, String metadata)
            throws TranscriptFileCreationException {
        // A job may hold only one file, so a second call fails before any space is reserved.
        if (transcriptJob.getTranscriptFile() != null) {
            throw new TranscriptFileCreationException(
                    "Transcript job already has an associated transcript file");
        }
        if (StringUtil.isEmpty(metadata)) {
            throw new TranscriptFileCreationException("Metadata cannot be null or empty");
        }
        // The size is the UTF-8 byte count, not the character count. For example, "é" is one char
        // but two bytes, so the reservation matches exactly what is written.
        byte[] metadataBytes = metadata.getBytes(StandardCharsets.UTF_8);
        long size = metadataBytes.length;

        TranscriptFile transcriptFile;
        try {
            transcriptFile = repository.createReservedTranscriptFile(transcriptJob, size);
        } catch (FilesystemFull | FileStoreUnavailableException e) {
            LOG.error(e,
                      "Failed to reserve space for transcript file for job %s, not " +
                              "creating file record",
                      transcriptJob.getSignature());
            throw new TranscriptFileCreationException(
                    String.format("Failed to reserve space for transcript file for job %s",
                            transcriptJob.getSignature()), e);
        }
        // The job references the file before the write, so a failed write can still clean it up.
        // If the repository refuses to detach it, the job keeps pointing at the file.
        transcriptJob.setTranscriptFile(transcriptFile);

        try {
            contentStore.write(transcriptFile, metadataBytes);
        } catch (IOException e) {
            LOG.error(e,
                      "Failed to write transcript file for job %s, cleaning up partial content",
                      transcriptJob.getSignature());
            try {
                // When the repository returns false, the job keeps its file reference, and the
                // creation failure below is still thrown.
                if (repository.removeRejectedGenerationFileAndUnreserve(
                        transcriptJob, transcriptFile)) {
                    transcriptJob.setTranscriptFile(null);
                }
            } catch (TranscriptFileCleanupException cleanupException) {
                LOG.error(cleanupException,
                          "Unable to clean up partial transcript file for job %s",
                          transcriptJob.getSignature());
                // The write failure stays the cause and the cleanup failure is added as
                // suppressed, so one exception reports both.
                TranscriptFileCreationException failure =
                        new TranscriptFileCreationException("Failed to write transcript file for job "
                                + transcriptJob.getSignature() + "; cleanup failed and must be retried",
                                e);
                failure.addSuppressed(cleanupException);
                throw failure;
            }
            throw new TranscriptFileCreationException(
                    "Failed to write transcript file for job "
                            + transcriptJob.getSignature(), e);
        }
    }

    /**
     * Behaves the same as discardRejectedGenerationFile, including leaving a job without a file
     * untouched.
     */
    void discardTranscriptFile(TranscriptJob transcriptJob) {
        discardRejectedGenerationFile(transcriptJob);
    }

    /**
     * Removes the job's rejected generation file, detaching it from the job only
     * if the repository reports that the job should stop referencing it.
     */
    void discardRejectedGenerationFile(TranscriptJob transcriptJob) {
        TranscriptFile transcriptFile = transcriptJob.getTranscriptFile();
        if (transcriptFile != null
                && repository.removeRejectedGenerationFileAndUnreserve(
                        transcriptJob, transcriptFile)) {
            transcriptJob.setTranscriptFile(null);
        }
    }

    AutomatedTranscription readValidatedTranscription(TranscriptFile transcriptFile)
            throws IOException {
        String metadata = readMetadata(transcriptFile);
        // Empty text always fails. The size check runs only when a size is recorded: for example,
        // a recorded 120 with 118 bytes read marks the file incomplete.
        if (StringUtil.isEmpty(metadata)
                || (transcriptFile.getSize() != null
                && metadata.getBytes(StandardCharsets.UTF_8).length
                        != transcriptFile.getSize())) {
            throw new InvalidTranscriptFileException(
                    "Transcript file " + transcriptFile.getId() + " is empty or incomplete");
        }
        try {
            // JSON parse errors become InvalidTranscriptFileException carrying the file id. An
            // IOException from reading passes through unchanged.
            return new JsonToResultConvertor(false).convertValidatedResponse(metadata);
        } catch (JsonParseException e) {
            throw new InvalidTranscriptFileException(
                    "Transcript file " + transcriptFile.getId()
                            + " contains an invalid transcription result", e);
        }
    }

    public String readMetadata(TranscriptFile transcriptFile)
            throws IOException {
        return contentStore.readToString(transcriptFile);
    }
}
