/*
 * Contract for the records and space reservations behind transcript files. It covers creating a
 * file record with space reserved for a known byte size, and removing a file while releasing that
 * reservation.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;

public interface TranscriptFileRepository {
    /**
     * Throws FilesystemFull or FileStoreUnavailableException when space cannot be reserved.
     * TranscriptFileService then rethrows as a creation failure before attaching anything to the
     * job.
     */
    TranscriptFile createReservedTranscriptFile(
            TranscriptJob transcriptJob, long size)
            throws FilesystemFull, FileStoreUnavailableException;
    void removeTranscriptFileAndUnreserve(
            TranscriptJob transcriptJob, TranscriptFile file);

    /**
     * Removes the file of a rejected transcript generation attempt and releases
     * its reservation.
     *
     * @return whether the job should stop referencing the file
     */
    boolean removeRejectedGenerationFileAndUnreserve(
            TranscriptJob transcriptJob, TranscriptFile file);
}
