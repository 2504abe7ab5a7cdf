/*
 * Wraps another playable resource and pins playback to one audio stream. Clip-info requests go to
 * the wrapped resource with the audio stream index fixed at construction, and the index the caller
 * passed is ignored. Snapshot permission checks also go to the wrapped resource, with extended
 * forced to true.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.model.VideoFile;

public class AudioStreamResource extends PlayableResource {
    private final PlayableResource uneditedResource;
    private final int audioStreamIndex;

    public AudioStreamResource(PlayableResource uneditedResource, AuditLogger auditLogger, int audioStreamIndex) {
        super(uneditedResource.getResourceContext(), auditLogger);
        this.uneditedResource = uneditedResource;
        this.audioStreamIndex = audioStreamIndex;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact, Integer audioStreamIndex, Integer videoStreamIndex) {
        // The parameter audioStreamIndex is shadowed; only the field's value reaches the wrapped
        // resource.
        return uneditedResource.getPlaybackClipInfo(action, unredact, this.audioStreamIndex, videoStreamIndex);
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        // Passes true for extended whatever the caller asked, so the wrapped resource applies its
        // extended snapshot check.
        return uneditedResource.checkSnapshotPermission(vf, offset, true, unredacted);
    }
}
