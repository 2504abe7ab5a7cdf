/*
 * Keeps a transcript job's transcript file record and its reserved filestore space in step with
 * the job row. Creation locks the current job row and checks it against the caller's snapshot: a
 * job the caller thinks is GENERATING must still be generating under the same export job, and must
 * have no file yet. It then saves the file record, links it to the job and reserves space, all in
 * one commit. Removal locks the job and the file, deletes the stored content through the content
 * store, unlinks the job, releases the reservation and deletes the record in one transaction.
 * Every early exit commits before returning or throwing.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.ReservationLogicHelper;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.transcription.TranscriptFile;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import jakarta.persistence.PersistenceException;

import java.io.IOException;
import java.util.Objects;

public class DbTranscriptFileRepository implements TranscriptFileRepository {
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final ReservationLogicHelper helper;
    private final TranscriptFileContentStore contentStore;

    public DbTranscriptFileRepository(Logic logic) {
        // The public constructor uses storage-backed content, while the package-private one lets a
        // different content store be supplied.
        this(logic, new StorageTranscriptFileContentStore(logic));
    }

    DbTranscriptFileRepository(Logic logic, TranscriptFileContentStore contentStore) {
        this.logic = logic;
        this.helper = logic.reservationHelper();
        this.contentStore = contentStore;
    }

    @Override
    public TranscriptFile createReservedTranscriptFile(TranscriptJob transcriptJob, long size)
            throws FilesystemFull, FileStoreUnavailableException {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            // A locked read of the live row; the passed job is only the caller's snapshot and is
            // compared against this row below.
            TranscriptJob job = ctxt.db.transcriptJobs.getLocked(transcriptJob.getId());
            // The job was deleted in the meantime: the transaction is ended and the work is
            // reported as abandoned rather than failed.
            if (job == null) {
                ctxt.commit();
                throw new TranscriptJobProcessingAbandonedException(transcriptJob.getId());
            }
            // Applies only when the snapshot says GENERATING. The live row must still be
            // GENERATING with the same export job ID, so snapshot export job 10 against a row now
            // holding 11 is abandoned.
            if (transcriptJob.getStatus() == TranscriptJob.TranscriptJobStatus.GENERATING
                    && (job.getStatus() != TranscriptJob.TranscriptJobStatus.GENERATING
                            || !Objects.equals(job.getExportJobId(), transcriptJob.getExportJobId()))) {
                ctxt.commit();
                throw new TranscriptJobProcessingAbandonedException(transcriptJob.getId());
            }
            // An existing file means space was already reserved for this job. A generating caller
            // treats it as abandoned work, while any other caller gets IllegalStateException.
            if (job.getTranscriptFile() != null) {
                ctxt.commit();
                if (transcriptJob.getStatus() == TranscriptJob.TranscriptJobStatus.GENERATING) {
                    throw new TranscriptJobProcessingAbandonedException(transcriptJob.getId());
                }
                throw new IllegalStateException("Transcript job " + job.getId() + " already has a transcript file");
            }
            TranscriptFile file = new TranscriptFile();
            // The name comes from the caller's job signature followed by the .transcript suffix.
            file.setName(String.format("%s.transcript", transcriptJob.getSignature()));
            file.setLastModifiedTimeStamp(DateUtil.getNow());
            ctxt.db.transcriptFiles.save(file);
            job.setTranscriptFile(file);
            // The reservation runs inside the same transaction, so if it throws FilesystemFull or
            // FileStoreUnavailableException, commit is skipped and neither the new record nor the
            // job link is committed.
            helper.doReserveSpace(ctxt, file, size, true, null);
            ctxt.commit();
            return file;
        }
    }

    @Override
    public void removeTranscriptFileAndUnreserve(TranscriptJob job, TranscriptFile file) {
        removeTranscriptFileAndUnreserve(job, file, false);
    }

    @Override
    public boolean removeRejectedGenerationFileAndUnreserve(TranscriptJob job, TranscriptFile file) {
        return removeTranscriptFileAndUnreserve(job, file, true);
    }

    /**
     * Returns true when the file is gone afterwards, whether it was already removed or deleted
     * now. Returns false only when it was kept for a completed manual transcript job.
     */
    private boolean removeTranscriptFileAndUnreserve(TranscriptJob job, TranscriptFile file, boolean preserveManuallyRetainedFile) {
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            TranscriptJob current = ctxt.db.transcriptJobs.getLocked(job.getId());
            // Both rows are locked before any change; a missing job does not stop removal of the
            // file.
            TranscriptFile storedFile = ctxt.db.transcriptFiles.getLocked(file.getId());
            if (storedFile == null) {
                LOG.info("Transcript file %s has already been removed", file.getId());
                ctxt.commit();
                return true;
            }
            // Only on the rejected-generation path: a file that the live job still holds after
            // finishing as GENERATED_FROM_MANUAL_TRANSCRIPT is kept, and nothing is deleted.
            if (preserveManuallyRetainedFile && current != null
                    && current.getStatus() == TranscriptJob.TranscriptJobStatus.GENERATED_FROM_MANUAL_TRANSCRIPT
                    && Objects.equals(current.getTranscriptFile(), storedFile)) {
                LOG.info("Preserving transcript file %s retained by completed manual transcript job %s", storedFile.getId(), current.getId());
                ctxt.commit();
                return false;
            }
            // Content is deleted before the database changes. If this throws IOException, commit
            // is skipped, so the record, link and reservation remain.
            contentStore.delete(storedFile);
            // The job link is cleared only when it points at this very file, so a job already
            // linked to a different file is left untouched.
            if (current != null && Objects.equals(current.getTranscriptFile(), storedFile)) {
                current.setTranscriptFile(null);
                ctxt.db.transcriptJobs.update(current);
            }
            helper.doUnreserveSpace(ctxt, storedFile, false);
            ctxt.db.transcriptFiles.delete(storedFile);
            ctxt.commit();
            return true;
        } catch (IOException | PersistenceException e) {
            throw new TranscriptFileCleanupException(file.getId(), e);
        }
    }

}
