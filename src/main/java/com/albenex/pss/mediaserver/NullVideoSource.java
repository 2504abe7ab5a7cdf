package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.stream.BrokenMediaServerStream;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;

/**
 * A source of the given duration with no streams and no frames, for a recording whose file is
 * missing or for synthesised silence.
 */
public class NullVideoSource implements RandomAccessVideoSource {

    private final double duration;

    public NullVideoSource(double duration) {
        this.duration = duration;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        vmr.receiveMeta(VideoSourceMetadata.build().duration(duration).toMeta(), null, 0);
    }

    /**
     * Ends at once: there are no frames, and the read reaches the end of the source.
     */
    @Override
    public void readFrames(double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        vfr.finished(Math.min(duration, startTime + readDuration), null, (flags & 3) | 0x100);
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(null, null);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return new BrokenMediaServerStream(Runnable::run, "No media");
    }

    @Override
    public void close() {
    }
}
