/*
 * Plays a stored video file as a live AvStream, releasing each frame at wall-clock pace. connect
 * builds the source and reads its metadata asynchronously. startPlayingVideo then skips ahead by
 * the time the stream has existed and starts separate video and audio frame reads. Each frame goes
 * through atTime, which releases it at basePlayTime plus its display time, stamped relative to the
 * start offset. videoSource, guarded by mutex, is the token of the current playback. Every
 * deferred action checks that its captured source is still current, so closeStream, by nulling
 * videoSource, silences the output of an earlier playback.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.VideoSourceBuilder;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.util.Log;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayVideoAvStream extends BaseSourceAvStream {

    private static final Log LOG = Log.makeLog();
    /**
     * Video timestamps are seconds times 90000; audio uses its own sample rate instead.
     */
    private static final int VIDEO_CLOCK = 90000;
    /**
     * Creation time. A stream opened late starts playing part-way into the file rather than at its
     * beginning.
     */
    private long startTime = System.currentTimeMillis();
    private RandomAccessVideoSource videoSource;
    /**
     * Wall-clock milliseconds at which media time 0 would be played.
     */
    private long basePlayTime;
    private final VideoSourceBuilder videoSourceBuilder;

    public PlayVideoAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, VideoSourceBuilder videoSourceBuilder) {
        super(executor, codecManager, name, null);
        this.videoSourceBuilder = videoSourceBuilder;
    }

    @Override
    public void close() {
        closeStream();
    }

    @Override
    protected boolean isStreamAvailable() {
        return true;
    }

    @Override
    protected void connect() {
        // Already connected, so there is nothing to do.
        if (videoSource != null) {
            return;
        }

        LOG.info("%s: get video meta", name);
        try {
            videoSource = this.videoSourceBuilder.build();
        } catch (FileStoreUnavailableException ex) {
            LOG.error(ex, "%s: Error playing video", this.name);
            return;
        }
        videoSource.readMetadata(67, new VideoSourceMetadataReceiver() {
            {
                Objects.requireNonNull(PlayVideoAvStream.this);
            }

            @Override
            public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
                synchronized (mutex) {
                    if (error != null) {
                        LOG.error("%s: Error fetching video meta: %s", name, error);
                        closeStream();
                        // reportStreamGone is posted to the executor rather than run while the
                        // mutex is held.
                        executor.execute(() -> reportStreamGone(error));
                        return;
                    }

                    if (metadata.video != null) {
                        videoMeta = new RtspVideoStreamMetadata(metadata.video, VIDEO_CLOCK, null);
                    }
                    if (metadata.audio != null) {
                        audioMeta = new RtspAudioStreamMetadata(metadata.audio, metadata.audio.sampleRate, null);
                    }

                    // If the stream is still wanted and open but has neither track, it is closed
                    // and reported gone. If it is no longer wanted or was closed meanwhile, the
                    // branch below returns quietly.
                    if (shouldConnect() && videoSource != null && videoMeta == null && audioMeta == null) {
                        LOG.info("%s: Not playing video", name);
                        closeStream();
                        executor.execute(() -> reportStreamGone("no video or audio"));
                        return;
                    }
                    if (!shouldConnect() || videoSource == null || (videoMeta == null && audioMeta == null)) {
                        LOG.info("%s: Not playing video", name);
                        return;
                    }

                    outputMeta();
                    startPlayingVideo(metadata.duration);
                }
            }
        }, null);
    }

    /**
     * The due time is basePlayTime + time*1000. Example: basePlayTime T and time 2.5 give T+2500;
     * at now T+1000 the action is scheduled for 1500 ms later. A due or past time runs at once on
     * the calling thread, outside the mutex. A scheduled action checks the source again when it
     * fires.
     */
    private void atTime(RandomAccessVideoSource playSource, double time, Runnable action) {
        long now = System.currentTimeMillis();
        long actionTime = basePlayTime + (long) (time * 1000);
        long delay = actionTime - now;

        synchronized (mutex) {
            if (playSource != videoSource) {
                return;
            }
            if (delay > 0) {
                this.executor.schedule(() -> {
                    synchronized (mutex) {
                        if (playSource != videoSource) {
                            return;
                        }
                    }
                    action.run();
                }, delay, TimeUnit.MILLISECONDS);
                return;
            }
        }

        action.run();
    }

    private void startPlayingVideo(double videoDuration) {
        long now = System.currentTimeMillis();
        long offsetMs = now - startTime;

        // Ignore small start delays and play from the beginning
        if (offsetMs < 750) {
            offsetMs = 0;
        }
        double startOffset = offsetMs / 1000.0;

        LOG.info("%s: start video playback @%s %s %s",
                this.name,
                offsetMs,
                videoMeta != null ? videoMeta.codec : "",
                audioMeta != null ? audioMeta.codec : ""
        );

        // An offset past the file's end means nothing is left to play.
        if (startOffset >= videoDuration) {
            closeStream();
            executor.execute(() -> reportStreamGone("end of file"));
            return;
        }

        // This adds a 500 ms lead. Example: startOffset 3.2 gives basePlayTime = now − 2700, so
        // the frame at 3.2 s is due at now + 500.
        basePlayTime = now + 500 - (long) (startOffset * 1000);

        // Captured so later callbacks can tell whether this playback has been replaced or closed.
        RandomAccessVideoSource thisSource = videoSource;
        // Each emitted frame's meta callback calls allowReads(1) on its track's flow control, so
        // reading keeps pace with output.
        ReadFrameFlowControl audioFlowControl = new ReadFrameFlowControl(40);
        ReadFrameFlowControl videoFlowControl = new ReadFrameFlowControl(20);
        VideoFrameReceiver listener = new VideoFrameReceiver() {
            {
                Objects.requireNonNull(PlayVideoAvStream.this);
            }

            @Override
            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                // Flag bit 1 clear means a video frame, and set means audio.
                if ((flags & 1) == 0) {
                    atTime(thisSource, frameDisplayTime, () -> {
                        // Example: a frame at 4.0 s with startOffset 3.2 gets (0.8 × 90000) =
                        // 72000.
                        long timestamp = (long) ((frameDisplayTime - startOffset) * VIDEO_CLOCK);
                        // Bit 0x40 marks a video sync frame; audio frames below are always marked
                        // sync.
                        boolean sync = (flags & 0x40) != 0;
                        RtspFrameMeta meta = new RtspFrameMeta(sync, timestamp, () -> {
                            videoFlowControl.allowReads(1);
                        });
                        outputVideoFrame(meta, Unpooled.wrappedBuffer(frame), false);
                    });
                } else {
                    atTime(thisSource, frameDisplayTime, () -> {
                        long timestamp = (long) ((frameDisplayTime - startOffset) * audioMeta.sampleRate);
                        RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, () -> {
                            audioFlowControl.allowReads(1);
                        });
                        outputAudioFrame(meta, Unpooled.wrappedBuffer(frame));
                    });
                }
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int flags) {
                synchronized (mutex) {
                    if (thisSource != videoSource) {
                        return;
                    }
                }
                // The stream is reported gone 0.1 s after the last frame's time, as "end of file"
                // when bit 0x100 is set, "unknown" when it is not, or the error if there is one.
                atTime(thisSource, lastFrameTimeIncluded + 0.1, () -> {
                    reportStreamGone(error != null ? error : (flags & 0x100) != 0 ? "end of file" : "unknown");
                });
            }
        };
        if (videoMeta != null) {
            // Video and audio are requested as two separate reads that share one listener, each
            // with its own flow control.
            videoSource.readFrames(startOffset, videoDuration, 0, 3.1536E07, 258, 0, listener, videoFlowControl, null);
        }
        if (audioMeta != null) {
            videoSource.readFrames(startOffset, videoDuration, 0, 3.1536E07, 2049, 0, listener, audioFlowControl, null);
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
        // Nothing to check
    }

    @Override
    protected void stopIfRequired() {
        // The stream is closed and reported as stopped every time this is called.
        synchronized (mutex) {
            closeStream();
        }
        super.reportStreamGone("stopped");
    }

    private void closeStream() {
        // Nulling videoSource makes every pending atTime action and finished callback of this
        // playback do nothing.
        synchronized (mutex) {
            if (videoSource != null) {
                videoSource.close();
            }
            videoSource = null;
        }
    }

}
