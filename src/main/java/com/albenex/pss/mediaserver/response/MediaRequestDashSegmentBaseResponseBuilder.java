/*
 * Shared base for DASH segment builders that ties each response to one stream kind: the segment
 * type fixed at construction makes one codec getter return AAC or H264 and the other return null.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

/**
 * Content builder for DASH segments.
 */
public abstract class MediaRequestDashSegmentBaseResponseBuilder extends BaseIsoFragmentResponseBuilder {

    /**
     * Segment type.
     */
    protected final DashSegmentType type;

    public MediaRequestDashSegmentBaseResponseBuilder(DashSegmentType type) {
        this.type = type;
    }

    @Override
    public Codec getAudioCodec() {
        return type == DashSegmentType.AUDIO ? Codec.AAC : null;
    }

    @Override
    public Codec getVideoCodec() {
        return type == DashSegmentType.VIDEO ? Codec.H264 : null;
    }

    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues) {
        // only AAC audio is passed through
        return audioMetadata.codec == Codec.AAC;
    }

    /**
     * Adds the lowercased segment type to the base label, e.g. "DashMediaSegmentBuilder nozip
     * video"; raw must already be set by init.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName().replace("MediaRequest", "").replace("Response", "")
                + (raw.isGzipAllowed() ? " zok" : " nozip") + " " + type.name().toLowerCase();
    }

}
