package com.albenex.pss.ivr.recorder.prerecord;

import java.time.Instant;

/**
 * Where a recording starts, separately for video and audio, in milliseconds since the epoch.
 * Frames earlier than these are left out of the recording.
 */
class RecordingStartTime {

    final long videoStartTime;
    final long audioStartTime;

    RecordingStartTime(long videoStartTime, long audioStartTime) {
        this.videoStartTime = videoStartTime;
        this.audioStartTime = audioStartTime;
    }

    @Override
    public String toString() {
        return "v" + Instant.ofEpochMilli(videoStartTime) + "/a" + Instant.ofEpochMilli(audioStartTime);
    }
}
