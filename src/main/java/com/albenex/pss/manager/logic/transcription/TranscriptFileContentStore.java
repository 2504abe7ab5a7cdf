/*
 * Contract for storing, reading back and deleting the raw bytes of a transcript file, where any
 * operation may fail with IOException. TranscriptFileService uses it for content only, never for
 * records or reservations.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.transcription.TranscriptFile;

import java.io.IOException;

public interface TranscriptFileContentStore {
    void write(TranscriptFile transcriptFile, byte[] bytes) throws IOException;
    String readToString(TranscriptFile transcriptFile) throws IOException;
    void delete(TranscriptFile transcriptFile) throws IOException;
}
