package com.albenex.pss.ivr.recorder.prerecord;

import java.time.Instant;

/**
 * Marks an audio/video "frame" as part of a video or audio frame group. In the case of audio, a group is just the
 * audio stream meta data.
 */
class BufferedFrameGroup {

    final boolean video;
    final int clock;
    final int channelIndex;
    Instant epoch;
    long epochMillis;

    /**
     * Epoch fields are left unset here and are filled in later by the owner of the group.
     */
    public BufferedFrameGroup(boolean video, int clock, int channelIndex) {
        this.video = video;
        this.clock = clock;
        this.channelIndex = channelIndex;
    }
}
