/*
 * Turns a finished transcript job into a queued export job. fireOffExportJob fetches the export
 * profile and builds a high-priority, automatic ExportJob labelled with the transcript job's
 * signature. It then asks the database layer to queue that export against the transcript job. Only
 * when queueing returns a job does it pass the queued transcript job to the status updater and
 * then start the export, in that order. The status updater can be swapped after construction
 * through setStatusUpdater.
 */
package com.albenex.pss.manager.logic.transcription;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.util.Log;

import java.util.UUID;
import java.util.function.Consumer;

public class QueuedJobHelper {
    private static final Log LOG = Log.makeLog();

    private final GetFromDatabase getFromDatabase;
    private final UpdateInDatabase updateInDatabase;
    private final Consumer<ExportJob> fireExportJobFunction;
    /**
     * Not final, so setStatusUpdater can replace it. fireNewJobs reads the field when a queue
     * succeeds, so a replacement takes effect for later completions.
     */
    private Consumer<TranscriptJob> updateJobFunction;

    QueuedJobHelper(GetFromDatabase getFromDatabase,
                    UpdateInDatabase updateInDatabase,
                    Consumer<TranscriptJob> updateJobFunction,
                    Consumer<ExportJob> fireExportJobFunction) {
        this.getFromDatabase = getFromDatabase;
        this.updateInDatabase = updateInDatabase;
        this.updateJobFunction = updateJobFunction;
        this.fireExportJobFunction = fireExportJobFunction;
    }

    void setStatusUpdater(Consumer<TranscriptJob> updateJobFunction) {
        this.updateJobFunction = updateJobFunction;
    }

    /**
     * Fire off a new ExportJob to render a given completed {@link TranscriptJob}.
     * @param source The {@link TranscriptJob} to be rendered
     * @throws Error if the {@link ExportProfile} isn't there and it should be
     */
    void fireOffExportJob(TranscriptJob source) {
        ExportProfile exportProfile = getFromDatabase.exportProfile();
        // A null profile is treated as a broken setup rather than a normal case. It throws Error,
        // which catch (Exception) blocks do not catch, and no export is attempted.
        if (exportProfile == null) {
            throw new Error("ExportProfile " + ExportProfileType.TRANSCRIPTION_COMPOSITION +
                                    " unavailable");
        }
        fireNewJobs(source, exportProfile);
    }

    private ExportJob initExportJob(UUID signature, ExportProfile exportProfile) {
        // Nulls and empty strings fill the remaining constructor slots. The only descriptive value
        // is the name, which is "Transcription: " followed by the signature UUID.
        ExportJob exportJob = new ExportJob(exportProfile, null,
                                            "Transcription: " + signature,
                                            "", "", null);
        exportJob.setPriority(ExportJob.ExportJobPriority.HIGH);
        exportJob.setAutomatic(true);
        return exportJob;
    }

    private void fireNewJobs(TranscriptJob transcriptJob, ExportProfile exportProfile) {
        ExportJob exportJob = initExportJob(transcriptJob.getSignature(), exportProfile);
        // If queueTranscodeJob returns an empty Optional, nothing is logged, no status is passed
        // on and no export is started.
        updateInDatabase.queueTranscodeJob(transcriptJob, exportJob)
                .ifPresent(queuedTranscriptJob -> {
                    LOG.info("Creating transcode export job %s with signature %s for job %s",
                             exportJob.getId(), exportJob.getSignature(), queuedTranscriptJob.getId());
                    // If the export job was queued, pass on the queued transcript job's state,
                    updateJobFunction.accept(queuedTranscriptJob);
                    // and immediately commence the export
                    fireExportJobFunction.accept(exportJob);
                });
    }
}
