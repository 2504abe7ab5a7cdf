/*
 * Declares one hook for a video file whose playback has been enabled, taking a reason and an audit
 * session.
 */
package com.albenex.pss.manager.logic.videos;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.VideoFile;

public interface VideoFilePlaybackManager
{
    void onPlaybackEnabled(VideoFile videoFile, String reason, AuditSession auditSession);
}
