/*
 * Handles playback being enabled by reloading the video in a writable repository, writing an audit
 * entry whose template depends on whether a reason was given, and saving changes with a notifier
 * callback attached. The audit entry and the notification both use the reloaded entity rather than
 * the object passed in.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.repositories.EntityRepositoryFactory;
import com.albenex.pss.manager.repositories.VideoFileRepository;
import com.albenex.pss.util.StringUtil;

import org.springframework.stereotype.Component;

@Component
public class VideoFilePlaybackManagerImpl implements VideoFilePlaybackManager
{
    private final AuditLogger auditLogger;
    private final VideoFileUpdateNotifier videoFileUpdateNotifier;
    private final EntityRepositoryFactory entityRepositoryFactory;

    public VideoFilePlaybackManagerImpl(AuditLogger auditLogger, VideoFileUpdateNotifier videoFileUpdateNotifier,
        EntityRepositoryFactory entityRepositoryFactory)
    {
        this.auditLogger = auditLogger;
        this.videoFileUpdateNotifier = videoFileUpdateNotifier;
        this.entityRepositoryFactory = entityRepositoryFactory;
    }

    @Override
    public void onPlaybackEnabled(VideoFile videoFile, String reason, AuditSession auditSession)
    {
        // Uses create rather than createReadOnly since saveChanges is called below;
        // try-with-resources closes the repository even when logging or saving throws.
        try (VideoFileRepository repo = entityRepositoryFactory.create(VideoFileRepository.class))
        {
            VideoFile entity = repo.get(videoFile.getId());
            // When StringUtil.isEmpty reports the reason empty, the no-reason template is used
            // with an empty argument array; otherwise the reason is the single template argument.
            boolean hasReason = !StringUtil.isEmpty(reason);
            AuditTemplateType templateType = hasReason ? AuditTemplateType.VIDEO_PLAY_REASON
                    : AuditTemplateType.VIDEO_PLAY_NO_REASON;
            auditLogger.log(new AuditEntryBuilder().withAuditSession(auditSession).withAffectedVideo(entity), templateType,
                                hasReason ? new Object[]{reason} : new Object[]{});
            repo.initialise(entity);
            // The notifier is registered before saveChanges, tying it to this save, and it
            // captures the reloaded entity.
            repo.onSaveChanges(() -> videoFileUpdateNotifier.notifyOfPlaybackEnabled(entity));
            repo.saveChanges();
        }
    }
}
