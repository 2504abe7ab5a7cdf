/*
 * Plays an edited clip by wrapping the resource of the unedited item. It takes playback info and
 * snapshot checks from that resource, then replaces the time window, file list, extend mode and
 * permission flags with the edit's own values.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.model.VideoFile;

import java.util.Date;
import java.util.List;

public class EditedClipResource extends PlayableResource {
    /**
     * Source of the base clip info and snapshot permission; its resource context is also reused
     * for this wrapper.
     */
    private final PlayableResource uneditedResource;
    private final Date startTime;
    private final Date endTime;
    private final List<Long> fileIds;

    public EditedClipResource(PlayableResource uneditedResource, AuditLogger auditLogger, Date startTime, Date endTime,
                              List<Long> fileIds) {
        super(uneditedResource.getResourceContext(), auditLogger);
        this.uneditedResource = uneditedResource;
        this.startTime = startTime;
        this.endTime = endTime;
        this.fileIds = fileIds;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex,
                                                   Integer videoStreamIndex) {
        // The info comes from the unedited resource and is then changed in place before being
        // returned.
        PlaybackClipInfo ci =
                uneditedResource.getPlaybackClipInfo(action, unredact, audioStreamIndex, videoStreamIndex);
        // Only when both bounds are null is the clip left unextended; if just one is set, the CLIP
        // branch still runs and the other bound is stored as null, for example startTime set and
        // endTime null.
        if (startTime == null && endTime == null) {
            ci.extendMode = ExtendMode.NONE;
        } else {
            ci.newStartTime = startTime;
            ci.newEndTime = endTime;
            ci.newFileIds = fileIds;
            ci.extendMode = ExtendMode.CLIP;
        }
        // The returned info is detached from any parent incident, and playback requires
        // add-to-clip permission whichever branch ran.
        ci.parentIncidentId = null;
        ci.requireAddToClipPermission = true;
        return ci;
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // The caller's extended flag is ignored and true is always passed, so snapshots of an
        // edited clip are checked as extended.
        return uneditedResource.checkSnapshotPermission(vf, offset, true, unredacted);
    }
}
