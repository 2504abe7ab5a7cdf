package com.albenex.pss.ivr.recorder;

/**
 * Told when a channel of a recording can no longer record, for example because the disk is full.
 */
@FunctionalInterface
public interface RecordChannelErrorListener {
    void recordingFailed(AbnormalRecordingStopReason reason);
}
