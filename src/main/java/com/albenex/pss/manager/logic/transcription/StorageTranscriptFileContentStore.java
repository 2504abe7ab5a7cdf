/*
 * Stores transcript file content in the file store. Each write, delete and read takes an exclusive
 * handle on the file and releases it through try-with-resources. Reads decode the bytes as UTF-8,
 * and deleting a file that does not exist succeeds silently.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreOutputStream;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.transcription.TranscriptFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StorageTranscriptFileContentStore implements TranscriptFileContentStore {
    private final Logic logic;

    public StorageTranscriptFileContentStore(Logic logic) {
        this.logic = logic;
    }

    @Override
    public void write(TranscriptFile transcriptFile, byte[] bytes)
            throws IOException {
        // The output stream is declared after the lock, so try-with-resources closes it first,
        // while the exclusive handle is still held.
        try (ExclusiveFileStoreFile lockedTranscriptFile =
                     logic.fileStorageLogic().getExclusiveStoreFile(transcriptFile);
             FileStoreOutputStream outputStream = lockedTranscriptFile.write()) {
            outputStream.write(bytes);
        }
    }

    @Override
    public void delete(TranscriptFile transcriptFile)
            throws IOException {
        try (ExclusiveFileStoreFile lockedTranscriptFile =
                     logic.fileStorageLogic().getExclusiveStoreFile(transcriptFile)) {
            if (!lockedTranscriptFile.exists()) {
                return;
            }

            // Success is judged by checking existence again rather than by trusting tryDelete. Its
            // result only picks the message: for example, true while the file is still present
            // gives "still exists after deletion".
            boolean deleted = lockedTranscriptFile.tryDelete();
            if (lockedTranscriptFile.exists()) {
                throw new IOException("Transcript file " + transcriptFile.getId()
                        + (deleted ? " still exists after deletion" : " could not be deleted"));
            }
        }
    }

    @Override
    public String readToString(TranscriptFile transcriptFile)
            throws IOException {
        try (ExclusiveFileStoreFile lockedTranscriptFile =
                     logic.fileStorageLogic().getExclusiveStoreFile(transcriptFile)) {
            try (InputStream bytes = lockedTranscriptFile.read()) {
                return new String(bytes.readAllBytes(), StandardCharsets.UTF_8);
            } catch (FileNotFoundException e) {
                if (lockedTranscriptFile.exists()) {
                    throw new IOException("Cannot read existing transcript file " + transcriptFile.getId(), e);
                }
                throw e;
            }
        }
    }
}
