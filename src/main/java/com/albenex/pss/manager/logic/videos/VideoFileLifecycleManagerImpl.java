/*
 * Handles three lifecycle operations on video files: full deletion, deletion requests and
 * reinstatement. Full deletion is handed to a task that runs on its own new thread, and the caller
 * gets control back at once. Requests and reinstatement run in a repository unit of work and write
 * an audit entry for each file. They queue follow-up work through onSaveChanges, and that work
 * includes listener notifications and the replication vault notice. A deletion request also
 * cancels transcription jobs. The queued work is registered before saveChanges is called.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptionsLogic;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeleteVideosTask;
import com.albenex.pss.manager.model.LongTask;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.CollectionUtil;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class VideoFileLifecycleManagerImpl implements VideoFileLifecycleManager {
    private final AuditLogic auditLogic;
    private final ReplicationLogic replicationLogic;
    private final TranscriptionsLogic transcriptionsLogic;
    private final AuditLogger auditLogger;
    private final DeleteVideosTaskFactory deleteVideosTaskFactory;
    private final EntityRepositoryFactory entityRepositoryFactory;
    private final VideoFileUpdateNotifier videoFileUpdateNotifier;

    public VideoFileLifecycleManagerImpl(AuditLogic auditLogic, ReplicationLogic replicationLogic,
            TranscriptionsLogic transcriptionsLogic, AuditLogger auditLogger,
            DeleteVideosTaskFactory deleteVideosTaskFactory, EntityRepositoryFactory entityRepositoryFactory,
            VideoFileUpdateNotifier videoFileUpdateNotifier) {
        this.auditLogic = auditLogic;
        this.replicationLogic = replicationLogic;
        // Only this dependency is checked with requireNonNull, so a missing TranscriptionsLogic
        // fails construction with NullPointerException; the others are stored as given.
        this.transcriptionsLogic = Objects.requireNonNull(transcriptionsLogic);
        this.auditLogger = auditLogger;
        this.deleteVideosTaskFactory = deleteVideosTaskFactory;
        this.entityRepositoryFactory = entityRepositoryFactory;
        this.videoFileUpdateNotifier = videoFileUpdateNotifier;
    }

    @Override
    public void deleteVideoFiles(Collection<VideoFile> videoFiles, LongTask.LongTaskListener taskListener, AuditSession auditSession) {
        // The factory builds the task from the files and session, and this method only starts it,
        // so the deletion itself has not happened when it returns.
        DeleteVideosTask task = deleteVideosTaskFactory.create(videoFiles, auditSession);

        // The listener is optional; passing null simply means no one is handed the task to track.
        if (taskListener != null) {
            taskListener.setLongTask(task);
        }

        // Each call starts a fresh, unpooled thread named "delete-vids", so anything the task
        // throws is not seen by the caller.
        new Thread(task, "delete-vids").start();
    }

    @Override
    public void requestVideoFileDeletion(List<VideoFile> videoFiles, AuditSession auditSession) {
        // Precondition: the list must equal its own copy filtered by VideoFile.filterDeleted, so
        // if the filter drops any file the call throws before any file is touched.
        if (!videoFiles.equals(CollectionUtil.filter(VideoFile.filterDeleted, videoFiles))) {
            throw new IllegalArgumentException("List of 'deleted video files' includes already deleted files");
        }

        // One timestamp is shared by every file in the batch, so all of them carry the same
        // request time.
        Date now = new Date();

        try (VideoFileRepository videoFileRepo = entityRepositoryFactory.create(VideoFileRepository.class)) {
            for (VideoFile videoFile : videoFiles) {
                videoFile.setDeletionRequestTimeStamp(now);

                // The deleting user is recorded only when the session has one; otherwise any
                // earlier deletedBy value is left in place.
                if (auditSession != null && auditSession.getUser() != null) {
                    videoFile.setDeletedBy(auditSession.getUser());
                }

                videoFileRepo.update(videoFile);
                // Each file is updated and initialised before the save callbacks below use it.
                videoFileRepo.initialise(videoFile);

                // One audit entry per file, keyed by its URN, using the deletion-request template.
                auditLogic.logAudit(AuditEntryBuilder.create(auditSession)
                        .withAffectedVideo(videoFile)
                        .withSafeAffectedDevice(videoFile.getDevice()), AuditTemplateType.FOOTAGE_DELETION_REQUEST, videoFile.getUrn());
            }

            // A single callback covers the whole batch, so the notifications, the vault notice and
            // transcription cancellation are queued on the repository and not run inline in this
            // loop.
            videoFileRepo.onSaveChanges(() -> {
                for (VideoFile videoFile : videoFiles) {
                    videoFileUpdateNotifier.notifyOfDeleted(videoFile);
                    videoFileUpdateNotifier.notifyOfUpdated(videoFile, null, null, null, null, true);
                    videoFileUpdateNotifier.notifyOfDownloaded(videoFile, null, true);
                }

                replicationLogic.recordNotifyableChangeAndNotifyVault();

                transcriptionsLogic.cancelTranscriptionJobs(videoFiles, auditSession);
            });

            // Must run inside the try block; closing the repository without this call would not
            // reach the queued callback.
            videoFileRepo.saveChanges();
        }
    }

    @Override
    public void reinstateVideoFiles(List<VideoFile> deletedVideoFiles, boolean inIncident, AuditSession auditSession) {
        // Same precondition pattern as requestVideoFileDeletion, but checked with
        // VideoFile.filterDeletable; any file it drops aborts the whole call.
        if (!deletedVideoFiles.equals(CollectionUtil.filter(VideoFile.filterDeletable, deletedVideoFiles))) {
            throw new IllegalArgumentException("List of 'deleted video files' includes non-deleted files");
        }

        try (VideoFileRepository videoFileRepo = entityRepositoryFactory.create(VideoFileRepository.class)) {
            for (VideoFile deletedVideoFile : deletedVideoFiles) {
                // Each file is re-read by id from this repository, so reinstate works on the
                // repository's own instance and not on the caller's copy.
                VideoFile videoFile = videoFileRepo.get(deletedVideoFile.getId());

                videoFile.reinstate();

                // The inIncident flag picks the audit template; for example true gives
                // FOOTAGE_REINSTATE_AS_PART_OF_INCIDENT.
                AuditTemplateType templateType = inIncident ?
                        AuditTemplateType.FOOTAGE_REINSTATE_AS_PART_OF_INCIDENT :
                        AuditTemplateType.FOOTAGE_REINSTATE;

                // Unlike the deletion request, this writes through auditLogger directly and not
                // through auditLogic.
                auditLogger.log(new AuditEntryBuilder().withAuditSession(auditSession)
                                        .withAffectedVideo(videoFile)
                                        .withSafeAffectedDevice(videoFile.getDevice()),
                                templateType, videoFile.getUrn());

                videoFileRepo.initialise(videoFile);

                // One notification callback per file, capturing the reloaded instance and not the
                // caller's object.
                videoFileRepo.onSaveChanges(() -> videoFileUpdateNotifier.notifyOfUpdated(videoFile));
            }

            // The vault notice is queued once, after all per-file callbacks.
            videoFileRepo.onSaveChanges(replicationLogic::recordNotifyableChangeAndNotifyVault);

            videoFileRepo.saveChanges();
        }
    }
}
