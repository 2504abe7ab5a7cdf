package com.albenex.pss.mediaserver.video;

public class AudioTrackDescriptor {
    /**
     * Index of the track that clients should use to identify the specific track, across all sessions; is the offset
     * of the track within the list of audio tracks in GizmoJSON.
     */
    final public int index;

    /**
     * User friendly label of the audio track
     */
    public final String label;

    /**
     * Index is the track's offset in the list of audio tracks, so it must stay stable across
     * sessions.
     */
    public AudioTrackDescriptor(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
