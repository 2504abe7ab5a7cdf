package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

/**
 * Marks an audio/video "frame" as part of group of audio frames. Audio group just track the audio stream meta data.
 */
class AudioBufferedFrameGroup extends BufferedFrameGroup {

    final RtspAudioStreamMetadata meta;

    /**
     * The audio clock rate comes from the stream metadata, and the group is marked as non-video.
     */
    public AudioBufferedFrameGroup(RtspAudioStreamMetadata meta, int channelIndex) {
        super(false, meta.clock, channelIndex);
        this.meta = meta;
    }
}
