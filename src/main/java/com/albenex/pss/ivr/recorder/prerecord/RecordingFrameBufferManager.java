package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.ivr.recorder.LocalVideoInputRecorderServices;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the record streams of every channel of the recorder and keeps the last pre-record time
 * of their frames while nothing is recorded. Starting a recording hands those frames and the live
 * ones that follow to the recording's output channels; stopping it lets the recording finish the
 * frames up to its end on its own and starts buffering again.
 */
public class RecordingFrameBufferManager {
    private static final Log LOG = Log.makeLog();

    private final LocalVideoInputRecorderServices services;
    private final List<LocalVideoChannel> channels;
    private final BufferedFrameRouter router;
    private final List<Runnable> unsubscribers = new ArrayList<>();
    private final Object mutex = new Object();
    private boolean recording;

    public RecordingFrameBufferManager(LocalVideoInputRecorderServices services) {
        this.services = services;
        this.channels = new ArrayList<>(services.getChannels());
        this.router = new BufferedFrameRouter(newPrerecordBuffer(null));

        for (int i = 0; i < channels.size(); ++i) {
            LocalVideoChannel channel = channels.get(i);
            if (channel.getRecordVideo() != null) {
                subscribe(channel, channel.getRecordVideo(), i, true);
            }
            if (channel.getRecordAudio() != null) {
                subscribe(channel, channel.getRecordAudio(), i, false);
            }
        }
    }

    private PrerecordFrameBuffer newPrerecordBuffer(RecordingStartTime notBefore) {
        return new PrerecordFrameBuffer(services.getVideoPrerecordTime().toMillis(), services.getAudioPrerecordTime().toMillis(), notBefore);
    }

    private void subscribe(LocalVideoChannel channel, AvStream stream, int channelIndex, boolean video) {
        AvStreamConstraints constraints = services.getAvStreamConstraints(channel).clone();
        // The video and audio of a channel are taken separately, even from one stream.
        constraints.wantVideo = video;
        constraints.wantAudio = !video;
        boolean streamTimestamps = !video || services.useVideoStreamTimestamps(channel);
        AvStreamReceiverWrapper wrapper = new AvStreamReceiverWrapper(new ChannelStreamReceiver(channelIndex, video, streamTimestamps), constraints);
        stream.addStreamReceiver(wrapper);
        unsubscribers.add(() -> {
            stream.removeStreamReceiver(wrapper);
            wrapper.ensureStopped(null);
        });
    }

    /** Starts recording into the output channels of the group, beginning with the buffered frames. */
    public void startRecording(RecordingOutputChannelGroup outputChannelGroup) {
        synchronized (mutex) {
            if (recording) {
                return;
            }
            recording = true;
            router.replaceCurrent(startTime -> {
                BufferedFrameRecordingReceiver receiver = new BufferedFrameRecordingReceiver(outputChannelGroup, channels);
                receiver.startTime = startTime;
                return receiver;
            }, services.getVideoPrerecordTime().toMillis(), services.getAudioPrerecordTime().toMillis(), true);
        }
    }

    /** Stops the running recording, which completes on its own, and buffers frames again. */
    public void stopRecording() {
        synchronized (mutex) {
            if (!recording) {
                return;
            }
            recording = false;
            router.replaceCurrent(this::newPrerecordBuffer, 0, 0, false);
        }
    }

    /** Stops taking the streams and completes any recording without waiting for more frames. */
    public void shutdown() {
        synchronized (mutex) {
            unsubscribers.forEach(Runnable::run);
            unsubscribers.clear();
            router.shutdown();
            recording = false;
        }
    }

    /**
     * Takes the video or the audio of one channel's record stream and passes its frames, stamped
     * with their wall-clock time, to the router. A stream stop becomes a pause frame (no frame
     * metadata) of the group that ended.
     */
    private class ChannelStreamReceiver implements AvStreamReceiver {
        private final int channelIndex;
        private final boolean video;
        private final boolean streamTimestamps;
        private RtspVideoStreamMetadata videoMeta;
        private RtspAudioStreamMetadata audioMeta;
        private BufferedFrameGroup group;

        ChannelStreamReceiver(int channelIndex, boolean video, boolean streamTimestamps) {
            this.channelIndex = channelIndex;
            this.video = video;
            this.streamTimestamps = streamTimestamps;
        }

        @Override
        public synchronized void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            this.videoMeta = videoMeta;
            this.audioMeta = audioMeta;
        }

        @Override
        public void streamStarted(Instant streamEpoch) {
            synchronized (this) {
                BufferedFrameGroup newGroup = null;
                if (video && videoMeta != null) {
                    newGroup = new VideoBufferedFrameGroup(videoMeta, channelIndex);
                } else if (!video && audioMeta != null) {
                    newGroup = new AudioBufferedFrameGroup(audioMeta, channelIndex);
                }
                if (newGroup != null) {
                    newGroup.epoch = streamEpoch;
                    newGroup.epochMillis = streamEpoch.toEpochMilli();
                }
                group = newGroup;
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            if (video) {
                frame(frameMeta, frame);
            } else {
                frameMeta.release();
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            if (!video) {
                frame(frameMeta, frame);
            } else {
                frameMeta.release();
            }
        }

        private void frame(RtspFrameMeta frameMeta, ByteBuf frame) {
            BufferedFrameGroup g;
            synchronized (this) {
                g = group;
            }
            if (g == null || g.clock <= 0) {
                frameMeta.release();
                return;
            }
            long frameTime;
            RtspFrameMeta meta = frameMeta;
            if (streamTimestamps) {
                frameTime = g.epochMillis + frameMeta.timestamp * 1000 / g.clock;
            } else {
                // The arrival time replaces the stream's own timestamp.
                frameTime = DateUtil.currentTimeMillis();
                meta = new RtspFrameMeta(frameMeta.iframe, (frameTime - g.epochMillis) * g.clock / 1000, frameMeta::release);
            }
            router.addFrame(new BufferedFrame(g, meta, frame, frameTime));
        }

        @Override
        public void streamStopped(String error) {
            BufferedFrameGroup g;
            synchronized (this) {
                g = group;
                group = null;
            }
            if (error != null) {
                LOG.warn("Record stream of %s stopped: %s", channels.get(channelIndex).getName(), error);
            }
            if (g != null) {
                router.addFrame(new BufferedFrame(g, null, null, DateUtil.currentTimeMillis()));
            }
        }
    }
}
