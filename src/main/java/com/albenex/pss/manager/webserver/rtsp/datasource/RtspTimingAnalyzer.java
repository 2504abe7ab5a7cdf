package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.util.Log;

/**
 * Measures the timing of a live stream for diagnosis: frames and bytes per second of video and
 * audio and the largest gap between frame timestamps, over the last second of stream time. The
 * figures are logged when the analyzer is closed and can be burnt into recorded video
 * ({@link #getBurnin()}).
 */
public class RtspTimingAnalyzer {

    private static final Log LOG = Log.makeLog();
    private static final int DEFAULT_VIDEO_CLOCK = 90000;

    private final String name;
    private final Track video = new Track();
    private final Track audio = new Track();

    /** Frame counting for one kind of stream, in the stream's clock. */
    private static class Track {
        int clock;
        long windowStart = Long.MIN_VALUE;
        long lastTimestamp = Long.MIN_VALUE;
        int windowFrames;
        long windowBytes;
        double fps;
        long bytesPerSecond;
        long maxGapTicks;
        long totalFrames;
        long totalBytes;

        synchronized void add(long timestamp, int bytes) {
            totalFrames++;
            totalBytes += bytes;
            if (lastTimestamp != Long.MIN_VALUE) {
                maxGapTicks = Math.max(maxGapTicks, timestamp - lastTimestamp);
            }
            lastTimestamp = timestamp;
            if (windowStart == Long.MIN_VALUE) {
                windowStart = timestamp;
            }
            windowFrames++;
            windowBytes += bytes;
            long elapsed = timestamp - windowStart;
            if (clock > 0 && elapsed >= clock) {
                double seconds = (double) elapsed / clock;
                fps = windowFrames / seconds;
                bytesPerSecond = (long) (windowBytes / seconds);
                windowStart = timestamp;
                windowFrames = 0;
                windowBytes = 0;
            }
        }

        synchronized String summary() {
            double gapMs = clock > 0 ? maxGapTicks * 1000.0 / clock : 0;
            return String.format("%.1f fps %d kbit/s max gap %.0f ms", fps, bytesPerSecond * 8 / 1000, gapMs);
        }
    }

    public RtspTimingAnalyzer(String name) {
        this.name = name;
        video.clock = DEFAULT_VIDEO_CLOCK;
    }

    public void setVideo(RtspVideoStreamMetadata meta) {
        if (meta != null) {
            video.clock = meta.clock;
        }
    }

    public void setAudio(RtspAudioStreamMetadata meta) {
        if (meta != null) {
            audio.clock = meta.clock;
        }
    }

    public void addVideoPacket(RtspFrameMeta meta, int bytes) {
        video.add(meta.timestamp, bytes);
    }

    public void addAudioPacket(RtspFrameMeta meta, int bytes) {
        audio.add(meta.timestamp, bytes);
    }

    /** The current figures, one line. */
    public String getBurnin() {
        return "V " + video.summary() + " A " + audio.summary();
    }

    public void close() {
        LOG.info("Timing of %s: video %s frames %s bytes (%s), audio %s frames %s bytes (%s)", name,
            video.totalFrames, video.totalBytes, video.summary(), audio.totalFrames, audio.totalBytes, audio.summary());
    }
}
