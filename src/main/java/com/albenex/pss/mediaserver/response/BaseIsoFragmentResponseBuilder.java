package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.ResizableMdatAllocator;
import com.googlecode.mp4parser.util.Matrix;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Streams fragmented MP4 output: a header followed by fragments that interleave buffered audio and
 * video samples by timestamp.
 */
public abstract class BaseIsoFragmentResponseBuilder extends MediaRequestBaseResponseBuilder {

    protected ResizableMdatAllocator mdatAllocator = new ResizableMdatAllocator();
    protected Mp4Builder builder;
    private boolean videoReady;
    private boolean audioReady;
    protected int maxMoofCount = Integer.MAX_VALUE;
    protected boolean zeroFirstTimestamp;
    protected Double includeNoDisplayFramesThreshold;
    protected double timestampOffset;
    protected boolean allowMidGopBreaks;
    protected AudioOutputCodecValues audioCodecValues;
    private byte[] audioCodecBytes;
    protected VideoCodecValues videoCodecValues;
    private byte[] videoCodecBytes;
    private TrackFragment videoFragment;
    private TrackFragment audioFragment;

    protected BaseIsoFragmentResponseBuilder() {
        this.videoFragment = new TrackFragment();
        this.audioFragment = new TrackFragment();
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.FROM_CLIP_START;
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues videoCodecValues, boolean passthrough) {
        this.videoCodecValues = videoCodecValues;
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer videoCodecBytes) {
        // Only the first codec configuration is kept; later calls just mark the track ready. The
        // source buffer's position is left unchanged by copying through a duplicate.
        if (videoCodecBytes != null && this.videoCodecBytes == null) {
            this.videoCodecBytes = new byte[videoCodecBytes.remaining()];
            videoCodecBytes.duplicate().get(this.videoCodecBytes);
        }

        this.videoReady = true;
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues,
                                     AudioTranscodeTimingAdjustment timingAdjustment, boolean passthrough, String audioStreamLabel) {
        this.audioCodecValues = audioCodecValues;
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer audioCodecBytes) {
        if (audioCodecBytes != null && this.audioCodecBytes == null) {
            this.audioCodecBytes = new byte[audioCodecBytes.remaining()];
            audioCodecBytes.duplicate().get(this.audioCodecBytes);
        }

        this.audioReady = true;
    }

    @Override
    public boolean supportsVideoPassthroughRotation() {
        return true;
    }


    /**
     * Determines whether or not to allow passthrough of the given video, given
     * output codec values, assuming it can be passed through in terms of
     * transform values (which is determined separately, by
     * {@link #supportsVideoPassthroughRotation()})
     *
     * @param videoMetadata The metadata of the given video
     * @param codecValues   The desired codec settings for video output
     * @return Whether or not to passthrough video, based on the given factors.
     */
    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues codecValues) {
        return PassthroughHelper.isH264WithAcceptableBitRateAndCertification(videoMetadata, codecValues);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // A track is described in the header only when output parameters were set for it.
        if (this.audioCodecValues != null) {
            builder.setAudioTrackInfo(new AudioStreamMetadata(
                    getAudioCodec(), this.audioCodecValues.sampleRate,
                    this.audioCodecValues.bitsPerSample, this.audioCodecValues.outputChannels,
                    this.audioCodecBytes, null), this.audioFragment);
        }
        if (this.videoCodecValues != null) {
            // When the transform was already applied to the pixels, the final size is used and no
            // matrix is written so the rotation is not applied twice.
            if (this.videoCodecValues.transformApplied) {
                builder.setVideoTrackInfo(new VideoStreamMetadata(getVideoCodec(),
                                new Dimension(this.videoCodecValues.finalWidth, this.videoCodecValues.finalHeight),
                                this.videoCodecValues.dar, 0, this.videoCodecBytes),
                        this.videoFragment,
                        null); // existing transforms have already been applied
            } else {
                /*
                 * no transforms applied, let's apply this to the video
                 * track using a matrix.
                 */
                Matrix matrix = this.videoCodecValues.transform.toMp4Matrix();
                // Otherwise the pre-rotation size is stored and the rotation is left to players
                // via the track matrix.
                builder.setVideoTrackInfo(new VideoStreamMetadata(getVideoCodec(),
                                new Dimension(this.videoCodecValues.preRotateWidth, this.videoCodecValues.preRotateHeight),
                                this.videoCodecValues.dar, 0, this.videoCodecBytes),
                        this.videoFragment,
                        matrix);
            }
        }
        flushBuilder();
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay) throws IOException {
        // n/a
    }

    @Override
    public void writeFrame(ByteBuffer frameData, double timestamp, MetadataOverlay metadataOverlay, FrameFlags frameFlags) {
        // Audio and video readiness are also raised by the first frame, so the header may go out
        // without codec configuration bytes.
        if (frameFlags.isNoDisplay() && this.includeNoDisplayFramesThreshold == null) {
            return; // no-display frames are only included when a threshold has been set
        }

        if (frameFlags.isAudio()) {
            this.audioReady = true;
        } else {
            this.videoReady = true;
        }

        TrackFragment fragment = frameFlags.isAudio() ? audioFragment : videoFragment;
        fragment.addSample(timestamp, frameData, frameFlags.isDecodeSyncPoint(),
                frameFlags.isNoDisplay());

        sendMoreOutputIfRequired();
    }

    @Override
    public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio) {
        (isAudio ? audioFragment : videoFragment).addDataWrittenListener(dataWrittenListener);
    }

    @Override
    public void inputFinished(boolean isAudio, double inputEndTime) {
        // The passed flag makes the finishing track count as finished before its own flag is set
        // below.
        if (isBeforeHeaders() && audioFragment.isTrackEmpty(isAudio) && videoFragment.isTrackEmpty(!isAudio)) {
            // both tracks finished without any samples
            injectContentForEmptyResponseIfRequired();
        }

        // A finished track counts as ready so the header is not held back waiting for it.
        if (isAudio) {
            this.audioReady = true;
        } else {
            this.videoReady = true;
        }

        (isAudio ? audioFragment : videoFragment).inputFinished(inputEndTime);
        sendMoreOutputIfRequired();
    }


    /**
     * Hook for subclasses to inject content when the response would
     * otherwise be empty. Does nothing by default.
     */
    protected void injectContentForEmptyResponseIfRequired() {
        // n/a
    }

    /**
     * Only called from frame and end-of-input events; output order follows the lower interleave
     * position, with the other track flushed too when it catches up, needs an early fragment or
     * its partner is done.
     */
    private void sendMoreOutputIfRequired() {
        /*
         * constructs the next fragments for the media stream, moov...moof...moof
         * etc, interleaving audio and video samples according to their
         * timestamps.
         */
        if (isBeforeHeaders()) {
            // still need both tracks available for the headers
            if (!this.videoReady || !this.audioReady) {
                return;
            }
        }

        // select based on which would go next
        if (!videoFragment.isDone()) {
            if (audioFragment.isDone()) {
                videoFragment.flushIfReady();
            } else {
                if (videoFragment.getInterleavePosition() <= audioFragment.getInterleavePosition()) {
                    videoFragment.flushIfReady();
                    // If audio is caught up or switches to lagging, let's send
                    // more output
                    if (videoFragment.isDone() || audioFragment.getFlushAsap() ||
                            audioFragment.getInterleavePosition() <= videoFragment.getInterleavePosition()) {
                        audioFragment.flushIfReady();
                    }
                } else {
                    audioFragment.flushIfReady();
                    // If video is caught up or switches to lagging, let's send
                    // more output
                    if (audioFragment.isDone() || videoFragment.getFlushAsap() ||
                            videoFragment.getInterleavePosition() <= audioFragment.getInterleavePosition()) {
                        videoFragment.flushIfReady();
                    }
                }
            }
        } else {
            // Video is done, so only audio remains to be written.
            audioFragment.flushIfReady();
        }
    }

    /**
     * Passes on every buffer the builder has queued so output is not held in memory.
     */
    private void flushBuilder() throws IOException {
        while (true) {
            ByteBuffer bytes = builder.poll();
            if (bytes == null) break;
            this.raw.writeBuffer(bytes);
        }
    }

    /*
     * Buffers the samples of one track and writes them out as fragments.
     */
    class TrackFragment implements Mp4Builder.TrackIndex {

        /**
         * Lower bound for preallocated mdat space while input continues: 1000 ms gives at most
         * 6000 bytes.
         */
        private static final int MIN_BYTES_PER_MS = 6;

        private int capacity = 128;

        public boolean isTrackEmpty(boolean isInputFinished) {
            // Empty only if finished and nothing was ever buffered or flushed.
            return (isInputFinished || this.inputFinished) && this.count == 0 && this.flushCount == 0;
        }

        public void addDataWrittenListener(DataWrittenListener dataWrittenListener) {
            // register directly, unless a flush of this track is pending
            if (!isReadyToFlush()) {
                raw.addDataWrittenListener(dataWrittenListener);
            } else {
                // hold the listener until the pending flush has been written
                this.afterFlushListeners.add(dataWrittenListener);
            }
        }

        boolean isDone() {
            return this.count == 0 && this.inputFinished;
        }

        public double getInterleavePosition() {
            // An empty track reports 0, so it is picked first and flushIfReady returns without
            // output.
            return this.count == 0 ? 0 : this.displayTimestamps[0];
        }

        public boolean getFlushAsap() {
            // flush the first few fragments as soon as possible
            return flushCount < 4;
        }

        @Override
        public int getSampleCount() {
            // Builder queries outside a flush see no samples.
            if (!this.flushing) {
                return 0;
            }
            // Before the end of input a fragment ends just before the last sync point, so every
            // fragment after the first starts on one.
            return this.inputFinished ? this.count : this.lastSyncPointIndex;
        }

        private double[] displayTimestamps;
        private long[] sampleOffsets;
        private ByteBuffer[] samples;
        private boolean[] syncPoints;
        private boolean flushing;
        private int flushCount;
        private boolean inputFinished;
        private boolean discardGopIfPossible;
        private double inputEndTime;

        private ArrayList<DataWrittenListener> afterFlushListeners = new ArrayList<>();

        public TrackFragment() {
            this.displayTimestamps = new double[this.capacity];
            this.sampleOffsets = new long[this.capacity];
            this.syncPoints = new boolean[this.capacity];
            this.samples = new ByteBuffer[this.capacity];
        }

        public void inputFinished(double inputEndTime) {
            this.inputFinished = true;
            // The offset is added to the end time but not to sample timestamps.
            inputEndTime += BaseIsoFragmentResponseBuilder.this.timestampOffset;

            // we cannot let the input end before the last buffered frame
            if ((this.count > 0) && (this.displayTimestamps[this.count - 1] > 0) &&
                    (inputEndTime < this.displayTimestamps[this.count - 1] + 0.01)) {
                inputEndTime = this.displayTimestamps[this.count - 1] + 0.01;
            }
            this.inputEndTime = inputEndTime;
        }

        /**
         * Determines if the current samples that are buffered in this fragment
         * can be sent as output (after merging with the output of the other
         * track), based on
         * <ul>
         * <li>whether a sync point more than 0.35s after the first buffered
         * sample has been buffered, or
         * <li>whether the input has been finished, and thus, the remaining
         * frames can be flushed.
         * </ul>
         *
         * @return whether this stream is able to flush any samples
         */
        public boolean isReadyToFlush() {
            if (this.inputFinished) {
                return this.count > 0;
            }
            // With maxMoofCount 1 nothing is flushed until input ends, so all samples go into one
            // fragment.
            if (this.flushCount + 1 >= maxMoofCount) {
                // the last allowed fragment waits for the end of input
                return false;
            }
            // Example: sync points at 0 s and 0.4 s allow a flush; at 0.3 s the track keeps
            // buffering.
            return this.lastSyncPointIndex > 0 && (this.displayTimestamps[this.lastSyncPointIndex] - this.displayTimestamps[0]) > 0.35;
        }

        @Override
        public long getSampleDisplayPts(int n, int ts) {
            // The sample after the last one in a fragment has no timestamp once input ended, so
            // the end time gives its duration.
            return Math.round((n < this.count ? this.displayTimestamps[n] : this.inputEndTime) * ts);
        }

        @Override
        public long getSampleOffset(int n) {
            return this.sampleOffsets[n];
        }

        @Override
        public int getSampleLength(int n) {
            return this.samples[n].remaining();
        }

        @Override
        public boolean getSampleIsSyncPoint(int n) {
            return this.syncPoints[n];
        }

        @Override
        public long getTotalSampleSize() {
            // Counts all buffered samples, not only those in the current fragment.
            return Arrays.stream(this.samples, 0, this.count)
                    .filter(Objects::nonNull)
                    .mapToLong(b -> b.remaining()).sum();
        }

        public void flushIfReady() {
            if (!isReadyToFlush()) {
                return;
            }
            // Writes the header before the first fragment, even if it was still pending.
            writeHeaderIfRequired(null);
            this.flushing = true;
            // once a fragment is flushed, the first GOP can no longer be discarded
            this.discardGopIfPossible = false;
            this.flushCount++;
            try {
                // Read after flushing is set, because getSampleCount returns 0 otherwise.
                int count = getSampleCount();
                // prepare size with samples count fully known
                long mdatSize = layoutSamples();
                if (!inputFinished) {
                    // while buffering, do some allocation in advance
                    // according to expected media length
                    int mediaDurationMillis = (int) Math.min(1000.0,
                            1000 * (this.displayTimestamps[count] - this.displayTimestamps[0]));
                    int minSize = mediaDurationMillis * MIN_BYTES_PER_MS;
                    mdatSize = Math.max(minSize, mdatSize);
                }
                mdatAllocator.setMdatSize(mdatSize);
                builder.startNextFragment();
                // write the samples into the mdat, passing on builder output
                // as soon as it becomes available
                for (int i = 0; i < count; i++) {
                    flushBuilder();
                    builder.addMdatData(this.samples[i]);
                }
                try {
                    builder.mdatComplete();
                } catch (IOException e) {
                    // not expected to happen
                    throw new Error(e);
                }
                flushBuilder();

                // register listeners that were added while this fragment was pending
                afterFlushListeners.forEach(raw::addDataWrittenListener);
                afterFlushListeners.clear();
                // Removal comes after the mdat is complete, since the builder reads the sample
                // arrays while writing.
                shiftSamples(count);
            } catch (IOException e) {
                raw.writeError(e, false, "Failed to write frame data");
            } finally {
                this.flushing = false;
            }
        }

        private long layoutSamples() {
            long nextOffset = 0;
            int count = getSampleCount();
            for (int i = 0; i < count; i++) {
                this.sampleOffsets[i] = nextOffset;
                nextOffset += this.samples[i].remaining();
            }
            return nextOffset;
        }

        /**
         * Removes the first n samples from the buffer.
         *
         * @param n the number of samples to remove
         */
        private void shiftSamples(int n) {
            // sampleOffsets is not shifted; layoutSamples recomputes it for each fragment.
            if (n < this.count) {
                int size = this.count - n;
                System.arraycopy(this.displayTimestamps, n, this.displayTimestamps, 0, size);
                System.arraycopy(this.samples, n, this.samples, 0, size);
                System.arraycopy(this.syncPoints, n, this.syncPoints, 0, size);
            }
            this.count -= n;
            Arrays.fill(this.samples, this.count, this.count + n, null);
            // After a final flush this goes negative, which no later code relies on since input
            // has ended.
            this.lastSyncPointIndex -= n;
        }


        /**
         * Add a sample to the current input track fragment.
         * <p>
         * Samples before the first sync point are dropped. If mid-GOP breaks
         * are allowed, a GOP longer than 2.5 seconds may be broken up at a
         * non-sync sample.
         *
         * @param displayTimestamp          the display timestamp of the frame, in seconds (not milliseconds)
         * @param sample                    the sample data
         * @param syncPoint                 whether or not this is a sync point (or key frame)
         * @param possiblyCoversEncoderDelay whether this could be an encoder-delay frame; if it is the
         *                                  first sample of the track, its GOP may later be discarded
         */
        public void addSample(double displayTimestamp, ByteBuffer sample, boolean syncPoint, boolean possiblyCoversEncoderDelay) {
            // drop samples until the first sync point
            if (!syncPoint && this.lastSyncPointIndex == -1) {
                return;
            }

            // discard the buffered first GOP if the next sync point still lies
            // before the no-display threshold
            if (this.discardGopIfPossible && syncPoint && BaseIsoFragmentResponseBuilder.this.includeNoDisplayFramesThreshold != null) {
                // Resetting count drops the first GOP, so the new sync point becomes sample 0.
                if (displayTimestamp < BaseIsoFragmentResponseBuilder.this.includeNoDisplayFramesThreshold) {
                    Arrays.fill(this.samples, 0, this.count, null);
                    this.count = 0;
                    this.discardGopIfPossible = false;
                }
            }

            if (this.count == this.capacity) {
                grow();
            }
            // Timestamps are not checked to increase; display order relies on the caller.
            int current = this.count++;
            // in case of broken content that starts with timestamp != 0,
            if ((this.flushCount == 0 && current == 0 && BaseIsoFragmentResponseBuilder.this.zeroFirstTimestamp) || displayTimestamp < 0) {
                // set the first pts to 0 instead.
                this.displayTimestamps[current] = 0;
            } else {
                this.displayTimestamps[current] = displayTimestamp;
            }

            // mark this gop for later discard in case of subsequent
            // possiblyCoversEncoderDelay frame coming in
            if (this.flushCount == 0 && current == 0 && possiblyCoversEncoderDelay) {
                this.discardGopIfPossible = true;
            }
            this.samples[current] = sample;
            this.syncPoints[current] = syncPoint;

            if (BaseIsoFragmentResponseBuilder.this.allowMidGopBreaks && !syncPoint && current > 0) {
                // force a fragment break in long GOPs
                final double MIN_GOP_TARGET = 2.5;
                // Example: a non-sync frame 2.6 s after the first buffered sample becomes a
                // fragment break, though its syncPoints entry stays false.
                if ((this.displayTimestamps[current] - this.displayTimestamps[0]) > MIN_GOP_TARGET) {
                    // treat as a break point without marking the sample as a sync point
                    syncPoint = true;
                }
            }
            if (syncPoint) {
                this.lastSyncPointIndex = current;
            }
        }

        private void grow() {
            // Doubles all parallel arrays together so they keep the same capacity.
            this.capacity <<= 1;
            this.displayTimestamps = Arrays.copyOf(this.displayTimestamps, this.capacity);
            this.sampleOffsets = Arrays.copyOf(this.sampleOffsets, this.capacity);
            this.samples = Arrays.copyOf(this.samples, this.capacity);
            this.syncPoints = Arrays.copyOf(this.syncPoints, this.capacity);
        }

        private int count;
        /**
         * -1 means no sync point seen yet; samples before it are dropped.
         */
        private int lastSyncPointIndex = -1;

    }
}
