/*
 * Repackages buffered H.264 RTSP frames into fragmented MP4 segments for a browser Media Source
 * Extensions player, and paces their delivery through a window-based flow control. The constructor
 * sets up an Mp4Builder with a video track described by a FragmentIndex, then keeps the builder's
 * first output as the extra data. After that, each received frame joins the shared frames queue.
 * Whenever the queue is non-empty and the flow control grants a window slot, the whole queue is
 * indexed, written as one fragment and sent. The fields lastRxTimestamp and nextTxTimestamp carry
 * the timeline from one fragment to the next, and every queue and timestamp update is synchronized
 * on the frames list because both frame arrival and acks trigger sending.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.ResizableMdatAllocator;
import com.albenex.pss.util.mp4.SimpleTrackIndex;
import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class LiveViewMseAdaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {

    private static final Log LOG = Log.makeLog();

    /**
     * These bound the queue: an I-frame arriving while more than two frames wait discards the
     * queue, so the fragment starts at the new I-frame, and a non-I-frame arriving while 24 frames
     * wait is dropped.
     */
    private static final int MIN_DROP_FRAME_THRESHOLD = 2;
    private static final int MAX_DROP_FRAME_THRESHOLD = 24;

    // Set minimum duration to 20ms (50fps)
    private static final int MIN_FRAME_DURATION = 1800;
    // Set maximum duration to 100ms (10fps)
    private static final int MAX_FRAME_DURATION = 9000;

    private Mp4Builder builder;
    /**
     * Shared with the builder so produceFragment can set each fragment's mdat size before the
     * fragment's data is added.
     */
    private ResizableMdatAllocator mdatAllocator;
    private FragmentIndex videoIndex;
    private RtspVideoStreamMetadata videoMeta;
    private ByteBuf extraData;
    /**
     * Frames waiting for the next fragment, also used as the lock for queue and timestamp updates;
     * frameReceived keeps its size at or below 24, the FragmentIndex capacity.
     */
    private List<RtspFrame> frames = new ArrayList<>();
    /**
     * Capture timestamp of the last frame already packed; the first frame of the next fragment
     * measures its duration from here.
     */
    private long lastRxTimestamp;
    /**
     * Start time given to the next fragment's first sample, so fragments continue one timeline.
     */
    private long nextTxTimestamp;

    /**
     * Build MSE adaptor for given metadata, capturing pointers to data in metas.
     * 
     * @param videoMeta
     *            The video metadata source, may be null for audio only.
     * @param streamMeta
     *            The media stream metadata.
     * @param baseTimestamps
     *            The starting timestamps.
     */
    public LiveViewMseAdaptor(final RtspVideoStreamMetadata videoMeta,
                              final AvStreamMetadata streamMeta,
                              final LiveViewFlowControl.Timestamps baseTimestamps) {
        this.videoMeta = videoMeta;

        this.mdatAllocator = new ResizableMdatAllocator();

        this.builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, this.mdatAllocator);
        this.lastRxTimestamp = baseTimestamps.lastRxTimestamp;
        this.nextTxTimestamp = baseTimestamps.nextTxTimestamp;

        try {
            if (videoMeta != null) {
                // Capacity 24 equals MAX_DROP_FRAME_THRESHOLD, the most frames the queue can hold
                // when a fragment is built.
                this.videoIndex = new FragmentIndex(24, videoMeta.clock);
                // The stream transform, when present, becomes the track matrix; without video
                // metadata no track is added, videoIndex stays null and every frame is later
                // dropped.
                this.builder.setVideoTrackInfo(
                                               videoMeta,
                                               this.videoIndex,
                                               streamMeta != null && streamMeta.transform != null ? streamMeta.transform.toMp4Matrix()
                                                                                                  : null);
            }
        } catch (final IOException error) {
            LOG.error(error, "failed to create video track");
        }

        // Drains whatever the builder queued during track setup; getExtraData returns this buffer.
        this.extraData = buildBuffer();
    }

    private String getVideoCodecString() {
        // Needs video metadata; getFrameInfo checks videoMeta before calling through getMimeCodec.
        return H264Util.getCodecString(H264ExtraData.fromCodecExtraData(this.videoMeta.codecData));
    }

    private String getMimeCodec() {
        // Yields a string of the form video/mp4;codecs="<codec>", with the codec string derived
        // from the stream's H.264 codec data.
        return MediaType.MP4_VIDEO + ";codecs=\"" + getVideoCodecString() + "\"";
    }

    /**
     * Get frame information from metadatas, for the JS player.
     * 
     * @return The available frame info.
     * @see com.albenex.pss.manager.webserver.api.live.LiveViewAdaptor#getFrameInfo()
     */
    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo() {
        final LiveViewPlayerFrameInfoAdto frameInfo = super.getFrameInfo(this.videoMeta);
        frameInfo.codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.MSE;
        // Audio-only adaptors report no MIME codec.
        frameInfo.mimeCodec = this.videoMeta != null ? getMimeCodec() : null;
        return frameInfo;
    }

    /**
     * Return the video flow control.
     * 
     * @return The video flow control.
     * @see com.albenex.pss.manager.webserver.api.live.LiveViewAdaptor#createFlowControl(int,
     *      java.util.function.BiConsumer, java.util.function.Consumer,
     *      com.albenex.pss.avstream.LiveViewAvStream)
     */
    @Override
    public LiveViewFlowControl createFlowControl(final int                                maxWindow,
                                                 final BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
                                                 final Consumer<RtspFrameMeta>            dropFrame,
                                                 final LiveViewAvStream                   stream) {

        return new LiveViewVideoFlowControl(maxWindow, sendFrame, dropFrame) {
            // Set once a non-I-frame is dropped because the queue is full, so the frames after it
            // are dropped too until the next I-frame.
            private boolean dropFramesUntilNextIframe;

            @Override
            void ack(final int ack) {
                // Each ack frees window space, so frames that built up while the window was full
                // go out at once as one fragment.
                super.ack(ack);
                maybeSendNextFragment();
            }

            @Override
            public LiveViewFlowControl.Timestamps getLastTimestamps() {
                // Returns the timeline state in the same form the constructor takes as
                // baseTimestamps.
                return new LiveViewFlowControl.Timestamps(lastRxTimestamp, nextTxTimestamp);
            }

            private void clearFrames() {
                synchronized (frames) {
                    // Each discarded frame is reported through dropFrame before the list is
                    // cleared.
                    frames.forEach(frame -> dropFrame.accept(frame.meta));
                    frames.clear();
                }
            }

            @Override
            public void close() {
                clearFrames();
            }

            @Override
            void frameReceived(final RtspFrameMeta frameMeta, final ByteBuf frame) {
                if (videoIndex != null) {
                    synchronized (frames) {
                        // Example: with 3 frames queued, an incoming I-frame discards them and
                        // starts a new queue, while with 2 queued it is appended; a non-I-frame
                        // with 24 queued, or while dropping, is discarded and never queued.
                        if (frameMeta.iframe && frames.size() > MIN_DROP_FRAME_THRESHOLD) {
                            clearFrames();
                        } else if (!frameMeta.iframe && (frames.size() == MAX_DROP_FRAME_THRESHOLD || this.dropFramesUntilNextIframe)) {
                            this.dropFramesUntilNextIframe = true;
                            dropFrame.accept(frameMeta);
                            return;
                        }

                        // Reaching here means the frame is kept, and a kept I-frame ends the
                        // dropping state.
                        this.dropFramesUntilNextIframe = false;
                        frames.add(new RtspFrame(0, frameMeta, frame));
                        maybeSendNextFragment();
                    }
                } else {
                    // With no video track every frame is reported as dropped.
                    dropFrame.accept(frameMeta);
                }
            }

            private void maybeSendNextFragment() {
                synchronized (frames) {
                    // Without a free window slot the frames stay queued and the next ack or frame
                    // tries again, so one fragment can hold many frames.
                    if (!frames.isEmpty() && obtainWindowSlot()) {
                        videoIndex.buildIndex(frames);
                        produceFragment();
                        if (!frames.isEmpty()) {
                            final int lastIndex = frames.size() - 1;
                            // The last frame's capture time and the fragment end time become the
                            // base of the next fragment, so fragments follow each other even
                            // though each built duration was shortened.
                            lastRxTimestamp = frames.get(lastIndex).meta.timestamp;
                            // Position lastIndex + 1 is the end slot that buildIndex fills after
                            // the last sample.
                            nextTxTimestamp = videoIndex.getSampleDisplayPts(lastIndex + 1, 90000);
                            // No dropFrame here: the packed frames' metas are released through the
                            // fragment meta built in produceFragment.
                            frames.clear();
                        }
                    }
                }
            }

            private void produceFragment() {
                // The mdat size must be known before startNextFragment; it is the byte total from
                // buildIndex, which therefore has to run first.
                mdatAllocator.setMdatSize(videoIndex.getMdatSize());

                builder.startNextFragment();

                final List<RtspFrameMeta> metas = new ArrayList<>(frames.size());
                for (final RtspFrame frame : frames) {
                    builder.addMdatData(frame.frame);
                    metas.add(frame.meta);
                }

                try {
                    builder.mdatComplete();
                } catch (final IOException e) {
                    // An I/O failure escapes as an Error before the caller clears the queue, so
                    // the frames stay queued.
                    throw new Error(e);
                }

                // One message carries the whole fragment. Its meta is not an I-frame, and its
                // release callback releases every packed frame's meta, which is why the metas were
                // copied before the queue is cleared.
                sendFrame.accept(new RtspFrameMeta(false, 0, () -> metas.forEach(RtspFrameMeta::release)), buildBuffer());
            }
        };
    }

    private ByteBuf buildBuffer() {
        // Collects every buffer the builder has ready and wraps them into one composite ByteBuf
        // without copying; with nothing ready the result is empty.
        final List<ByteBuffer> buffers = new ArrayList<>();

        while (true) {
            final ByteBuffer buffer = this.builder.poll();
            if (buffer == null) {
                break;
            }
            buffers.add(buffer);
        }

        return Unpooled.wrappedBuffer(buffers.toArray(new ByteBuffer[buffers.size()]));
    }

    @Override
    public ByteBuf getExtraData() {
        return this.extraData;
    }

    /**
     * Per-fragment sample table rebuilt from the queue for each fragment: sync flags, start times,
     * byte offsets within the mdat and sizes.
     */
    private class FragmentIndex extends SimpleTrackIndex {
        private int sampleCount;
        private long currentOffset;

        FragmentIndex(final int capacity, final int clock) {
            super(capacity, clock);
        }

        private long getDuration(final List<RtspFrame> frames,
                                 final int            index) {
            final RtspFrame frame = frames.get(index);

            long duration = frame.meta.timestamp;

            // The first frame of a fragment measures its duration from the last frame of the
            // previous fragment.
            if (index == 0) {
                duration = duration - LiveViewMseAdaptor.this.lastRxTimestamp;
            } else {
                duration = duration - frames.get(index - 1).meta.timestamp;
            }

            // Deduct 20 percent from the duration to ensure that received frame during playback does not play
            // further than sent frame.
            duration = ((duration * 80) / 100);

            // Example at 90 ticks per ms: frames 40 ms apart give 3600, shortened to 2880; a 150
            // ms gap gives 13500, shortened to 10800 and capped at 9000; a 10 ms gap gives 720,
            // raised to 1800.
            if (duration > MAX_FRAME_DURATION) {
                duration = MAX_FRAME_DURATION;
            }

            if (duration <= MIN_FRAME_DURATION) {
                duration = MIN_FRAME_DURATION;
            }

            return duration;
        }

        void buildIndex(final List<RtspFrame> frames) {
            // Reset for each fragment, because offsets are relative to this fragment's own mdat.
            this.currentOffset = 0;
            this.sampleCount = frames.size();

            long cumulativeDuration = 0;

            for (int i = 0; i < this.sampleCount; ++i) {
                final RtspFrame frame = frames.get(i);

                this.syncPoints[i] = frame.meta.iframe;
                // Sample i starts at nextTxTimestamp plus the shortened durations of the samples
                // before it.
                this.timestamps[i] = LiveViewMseAdaptor.this.nextTxTimestamp + cumulativeDuration;
                this.offsets[i] = this.currentOffset;

                final int size = frame.frame.readableBytes();
                this.sizes[i] = size;
                this.currentOffset += size;

                cumulativeDuration += getDuration(frames, i);
            }

            // The extra slot after the last sample holds the fragment end time, which
            // maybeSendNextFragment reads back as the next start.
            this.timestamps[this.sampleCount] = LiveViewMseAdaptor.this.nextTxTimestamp + cumulativeDuration;
        }

        /**
         * Total bytes of all samples, valid after buildIndex.
         */
        public long getMdatSize() {
            return this.currentOffset;
        }

        @Override
        public int getSampleCount() {
            return this.sampleCount;
        }
    }
}
