package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.PassthroughPeriod;

import java.util.List;

/**
 * A recording (or a combination of recordings) whose metadata and frames can be read from any
 * time position. All reads are asynchronous: results go to the given receivers.
 */
public interface RandomAccessVideoSource {

    /**
     * Receives the periods of the DASH manifest, or null with an error, or null when the source
     * cannot be passed through.
     */
    interface ManifestPeriodsReceiver {
        void gotManifestPeriods(List<PassthroughPeriod> periods, String error);
    }

    /**
     * Reads the metadata of the streams selected by flags.
     */
    void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics);

    /**
     * Reads the frames of the streams selected by flags from startTime for duration seconds, not
     * going outside clipStart-clipEnd, at most maxFps video frames a second (0 for no limit).
     * Frames are sent only as fast as flowControl allows.
     */
    void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics);

    void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics);

    /**
     * A stored DASH segment of the source, for passthrough playback.
     */
    MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo);

    void close();
}
