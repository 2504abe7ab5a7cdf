package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.LongTask;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Collection;
import java.util.List;

/**
 * Every operation takes an audit session so that each deletion, deletion request or reinstatement
 * is attributed in the audit log.
 */
public interface VideoFileLifecycleManager {
    /**
     * Delete video files.
     *
     * @param videoFiles to delete
     * @param longTaskListener listener for the long running task
     * @param auditSession used for recording the deletion to the audit log
     */
    void deleteVideoFiles(Collection<VideoFile> videoFiles, LongTask.LongTaskListener longTaskListener, AuditSession auditSession);

    /**
     * Requests deletion of the given video files.
     *
     * @param videoFiles video files to delete
     * @param auditSession to record the user responsible
     */
    void requestVideoFileDeletion(List<VideoFile> videoFiles, AuditSession auditSession);

    /**
     * Reinstates the given video files.
     *
     * @param videoFiles video files to reinstate
     * @param auditSession used for audit session reference
     */
    void reinstateVideoFiles(List<VideoFile> videoFiles, boolean doNotFlipState, AuditSession auditSession);
}
