/*
 * Per-recording callbacks obtained from LocalVideoInputRecorderServices.startRecording;
 * prepareRecorderFile supplies the output file for a channel and file sequence.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.ivr.input.LocalVideoChannel;

import java.time.Instant;
import java.util.UUID;

public interface LocalVideoInputRecordSession {
    LocalVideoInputRecorderFile prepareRecorderFile(LocalVideoChannel channel, Instant startTime, UUID recordingId, Instant nominalEndTime, int fileSequence, String filename);
    void stopping();
    void recordingComplete();
}
