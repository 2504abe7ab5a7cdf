/*
 * Reasons handed to recordingFailed when a recording stops abnormally.
 */
package com.albenex.pss.ivr.recorder;

public enum AbnormalRecordingStopReason  {
    OUT_OF_SPACE,
    ERROR
}
