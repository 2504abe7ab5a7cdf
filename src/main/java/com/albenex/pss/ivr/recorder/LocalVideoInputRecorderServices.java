/*
 * Supplies the recorder with its executor, channels, file length, session factory and settings.
 * Defaults give no prerecord time, default stream constraints, video-stream timestamps, and
 * burn-in generators built from each channel's configured formats.
 */
package com.albenex.pss.ivr.recorder;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

public interface LocalVideoInputRecorderServices {
    ScheduledExecutorService getExecutor();
    List<LocalVideoChannel> getChannels();
    int getFileDurationSecs();

    LocalVideoInputRecordSession startRecording();
    void recordingFailed(AbnormalRecordingStopReason reason);

    String getGpsBurnin();
    void bytesWritten(int len);

    boolean enableTimingAnalysis();
    boolean rollFileWhenNoAudioOrVideo();
    default AvStreamConstraints getAvStreamConstraints(LocalVideoChannel channel) { return new AvStreamConstraints(); }
    /**
     * E.g. a file with audio becomes MOV, and one without becomes MP4.
     */
    default Mp4Builder.FileType getFileType(boolean hasAudio) { return hasAudio ? Mp4Builder.FileType.MOV : Mp4Builder.FileType.MP4; }
    default boolean useVideoStreamTimestamps(LocalVideoChannel channel) { return true; }
    default Duration getVideoPrerecordTime() { return Duration.ZERO; }
    default Duration getAudioPrerecordTime() { return Duration.ZERO; }

    default RecorderBurninGenerator createBurninGenerator(LocalVideoChannel input, RtspTimingAnalyzer timingAnalyzer) {
        BurninFormat format = input.getRecordBurninFormat();
        // A channel with no burn-in format gets no generator (null).
        if (format == null) {
            return null;
        }

        BurninGenerator gen = new BurninGenerator(format, input.getName());
        // The state is created once and never updated here, so each frame renders sensors as
        // UNKNOWN and gauges as missing.
        BurninSensorState ss = new BurninSensorState(format.getSensors());
        gen.setTiming(timingAnalyzer);
        // Each call renders at the given time, using the channel name, cut to eight characters, as
        // the serial.
        return time -> gen.generateBurninText(time, ss);
    }

    default boolean burninRequiresTimingAnalysis(LocalVideoChannel input) {
        return false;
    }

    default RecorderBurninGenerator createJsonBurninGenerator(LocalVideoChannel input, RtspTimingAnalyzer timingAnalyzer) {
        BurninFormat format = input.getRecordJsonBurninFormat();
        if (format == null) {
            return null;
        }

        BurninGenerator gen = new BurninGenerator(format, input.getName());
        // Same fixed initial state as the plain generator, read here by the JSON elements.
        BurninSensorState ss = new BurninSensorState(format.getSensors());
        gen.setTiming(timingAnalyzer);
        return time -> gen.generateBurninText(time, ss);
    }
}
