/*
 * Builds an MP4 file incrementally. Media bytes go to the base builder as they arrive, while each
 * track's sample index (pts, file offset, length, sync flag) is kept in memory and turned into
 * track info at mdatComplete. Callers register video, audio and subtitle metadata first, then add
 * an index entry and the bytes for each sample; the entry's file offset is derived from the base
 * builder's mdat position. poll returns null until the first mdat bytes are written or
 * mdatComplete runs. Video and audio entries raise the duration estimate, which becomes the file
 * duration on completion.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.boxes.UserBox;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.googlecode.mp4parser.util.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mp4IncrementalBuilder extends Mp4Builder {

    // we're not too fussed about accurately predicting how big the moov will be, so
    // estimate a fixed 16 bytes per sample then just allocate on the order of 4k for
    // the overall file header
    public static final int MOOV_PER_SAMPLE_OVERHEAD = 16;
    /**
     * Fixed allowance for the moov header, added once in getEstimatedSize on top of the per-sample
     * estimate.
     */
    private static final int MOOV_OVERHEAD = 4096;
    /**
     * Initial capacity of each index array; the arrays double from here (5000, 10000, 20000, ...)
     * each time they fill.
     */
    private static final int MIN_FRAME_BUFFER_SIZE = 5000;

    private record AudioTrack(
            AudioStreamMetadata meta,
            TrackIndexImpl index) {
    }

    /**
     * In-memory sample table for one track; the parallel arrays share the index i, and only slots
     * below frameCount hold valid samples.
     */
    static class TrackIndexImpl implements TrackIndex {
        /**
         * Timebase of the stored pts values; getSampleDisplayPts rescales from it.
         */
        final int indexTimebase;
        final boolean hasSyncPoints;
        /**
         * When false, a sample whose cts is earlier than the last indexed ones discards those
         * later entries (see addSample).
         */
        final boolean allowReordering;
        int frameCount;
        /**
         * Allocated only when hasSyncPoints is set; it stays null otherwise, which
         * getSampleIsSyncPoint reads as every sample being a sync point.
         */
        private boolean[] syncPoints;
        private long[] pts, offsets; // offset is from start of file
        private int[] lengths;

        TrackIndexImpl(final int timebase, final boolean hasSyncPoints, final boolean allowReordering) {
            indexTimebase = timebase;
            this.hasSyncPoints = hasSyncPoints;
            this.allowReordering = allowReordering;
        }

        /**
         * Appends one sample, growing all arrays together so they keep the same length.
         */
        void addSample(final long sampleCts, final int dataSize, final long offset, final int length, final boolean syncPoint) {
            // Capacity is checked before any trimming, so a full table doubles even when the new
            // sample then replaces older entries.
            if (offsets == null || frameCount == offsets.length) {
                final int len = offsets == null ? MIN_FRAME_BUFFER_SIZE : (offsets.length << 1);
                if (hasSyncPoints) {
                    syncPoints = (syncPoints == null ? new boolean[len] : Arrays.copyOf(syncPoints, len));
                }
                pts = (pts == null ? new long[len] : Arrays.copyOf(pts, len));
                offsets = (offsets == null ? new long[len] : Arrays.copyOf(offsets, len));
                lengths = (lengths == null ? new int[len] : Arrays.copyOf(lengths, len));
            }
            // Trims trailing entries with a strictly later pts so the kept pts never decrease:
            // with pts [0, 40, 80], adding 60 drops 80 and stores 60 at index 2, giving [0, 40,
            // 60]; an equal pts is kept.
            if (!allowReordering) {
                while (frameCount > 0 && pts[frameCount - 1] > sampleCts) {
                    --frameCount;
                }
            }
            if (hasSyncPoints) {
                syncPoints[frameCount] = syncPoint;
            }

            pts[frameCount] = sampleCts;
            offsets[frameCount] = offset;
            lengths[frameCount] = length;

            ++frameCount;
        }

        @Override
        public int getSampleCount() {
            return frameCount;
        }

        @Override
        public long getSampleDisplayPts(final int i, final int timebase) {
            // Integer rescale that truncates: pts 1001 with indexTimebase 1000 asked for timebase
            // 90000 gives 90090, and pts 1 with indexTimebase 90000 asked for timebase 1000 gives
            // 0.
            return (pts[i] * timebase) / indexTimebase;
        }

        // decode order is not tracked, so the display pts is returned
        public long getSampleDecodePts(final int i, final int timebase) {
            return getSampleDisplayPts(i, timebase);
        }

        @Override
        public long getSampleOffset(final int i) {
            return offsets[i];
        }

        @Override
        public int getSampleLength(final int i) {
            return lengths[i];
        }

        @Override
        public boolean getSampleIsSyncPoint(final int i) {
            return (syncPoints == null || syncPoints[i]); // no syncpoint info (audio, etc) means every sample is one
        }

        @Override
        public long getTotalSampleSize() {
            // Sums only the first frameCount lengths; slots past frameCount are not valid samples.
            return Arrays.stream(lengths, 0, frameCount).mapToLong((l) -> l).sum();
        }
    }

    /**
     * Timebase of every cts passed to the add*IndexEntry methods and of estimatedDuration; each
     * track index is created with it.
     */
    protected int sampleTimebase;
    private VideoStreamMetadata videoMeta;
    private int videoFrameDuration;
    /**
     * Registration order gives the track index that callers pass to the per-track audio methods.
     */
    private final List<AudioTrack> audioTracks = new ArrayList<>(1);
    /**
     * Parallel to subtitleIndex: slot i holds the metadata for the samples in subtitleIndex[i],
     * one slot per purpose.
     */
    private SubtitleStreamMetadata[] subtitleMeta;
    private TrackIndexImpl videoIndex;
    private TrackIndexImpl[] subtitleIndex;
    private Matrix videoMatrix;
    private boolean allowVideoFrameReordering;
    private int compatibilityFlags;
    private long prerecordTransition;
    private boolean startedWriting;
    /**
     * In sampleTimebase units; set by the caller or raised by later index entries, which can only
     * increase it.
     */
    private long estimatedDuration;

    public Mp4IncrementalBuilder(final FileType ft, final MdatAllocator mdatAllocator, final int sampleTimebase, final boolean allowVideoFrameReordering) {
        super(ft, Mp4Builder.Mp4Layout.MOV_AT_END, mdatAllocator);
        this.sampleTimebase = sampleTimebase;
        this.allowVideoFrameReordering = allowVideoFrameReordering;
    }

    @Override
    public ByteBuffer poll() {
        // Holds back the base builder's output until the first mdat bytes are written or the mdat
        // is completed.
        return startedWriting ? super.poll() : null;
    }

    public long getEstimatedDuration() {
        return estimatedDuration;
    }

    /**
     * Rough final size: bytes written so far, plus 16 per indexed sample, plus 4096. At file
     * position 1,000,000 with 1000 video and 500 audio samples this is 1,000,000 + 24,000 + 4,096
     * = 1,028,096.
     */
    public long getEstimatedSize() {
        int numSamples = videoIndex != null ? videoIndex.frameCount : 0;
        for (final AudioTrack audioTrack : audioTracks) {
            numSamples += audioTrack.index().frameCount;
        }
        if (subtitleIndex != null) {
            for (int i = 0; i < subtitleIndex.length; ++i) {
                numSamples += subtitleIndex[i].frameCount;
            }
        }
        return getFilePosition() + (numSamples * MOOV_PER_SAMPLE_OVERHEAD) + MOOV_OVERHEAD;
    }

    public void setEstimatedDuration(final long estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    /**
     * Replaces any earlier video index with an empty one, so samples indexed before a second call
     * are dropped; this must run before addVideoIndexEntry, which uses videoIndex.
     */
    public void setVideoMeta(final VideoStreamMetadata videoMeta, final int videoFrameDuration) {
        this.videoMeta = videoMeta;
        this.videoFrameDuration = videoFrameDuration;
        this.videoIndex = new TrackIndexImpl(sampleTimebase, true, allowVideoFrameReordering);
    }

    public void setVideoMatrix(final Matrix matrix) {
        videoMatrix = matrix;
    }

    public boolean hasVideoMeta() {
        return videoMeta != null;
    }

    public VideoStreamMetadata getVideoMeta() {
        return videoMeta;
    }

    /**
     * Audio samples carry no sync info and are never reordered; returns the new track's position
     * in registration order.
     */
    public int registerAudioMetaAsTrack(final AudioStreamMetadata audioMeta) {
        audioTracks.add(new AudioTrack(audioMeta, new TrackIndexImpl(sampleTimebase, false, false)));
        return audioTracks.size() - 1;
    }

    /**
     * Registers the audio of a single-audio-track recording; the same as
     * {@link #registerAudioMetaAsTrack}, whose track index (0 for the first) is dropped.
     */
    public void setAudioMeta(final AudioStreamMetadata audioMeta) {
        registerAudioMetaAsTrack(audioMeta);
    }

    public boolean hasAudioMeta() {
        return !audioTracks.isEmpty();
    }

    public int getAudioTrackCount() {
        return audioTracks.size();
    }

    public AudioStreamMetadata getAudioMeta() {
        // Reports only the first registered track; mdatComplete takes the channel mode from it.
        return audioTracks.isEmpty() ? null : audioTracks.get(0).meta();
    }

    public List<AudioStreamMetadata> getAudioMetas() {
        return audioTracks.stream().map((at) -> at.meta()).toList();
    }

    public int getAudioSampleCount(final int audioTrackIndex) {
        return audioTracks.get(audioTrackIndex).index().getSampleCount();
    }

    /**
     * Keeps one subtitle track per purpose: a new purpose appends a slot to both arrays with an
     * empty index, while a purpose already seen only has its metadata replaced and keeps its
     * samples.
     */
    public void setSubtitleMeta(final SubtitleStreamMetadata subtitleMeta) {
        int trackIndex = getSubtitleTrackIndex(subtitleMeta.purpose);
        if (trackIndex == -1) {
            trackIndex = this.subtitleMeta == null ? 0 : this.subtitleMeta.length;
            this.subtitleMeta = (this.subtitleMeta == null ? new SubtitleStreamMetadata[trackIndex + 1] : Arrays.copyOf(
                    this.subtitleMeta, trackIndex + 1));
            subtitleIndex = subtitleIndex == null ? new TrackIndexImpl[trackIndex + 1] : Arrays.copyOf(subtitleIndex, trackIndex + 1);
            subtitleIndex[trackIndex] = new TrackIndexImpl(sampleTimebase, false, false);
        } else {
            assert (trackIndex >= 0 && trackIndex < this.subtitleMeta.length) : "Invalid track index " + trackIndex;
        }
        this.subtitleMeta[trackIndex] = subtitleMeta;
    }

    private int getSubtitleTrackIndex(final SubtitleStreamPurpose purpose) {
        if (subtitleMeta != null) {
            for (int i = 0; i < subtitleMeta.length; ++i) {
                if (subtitleMeta[i].purpose == purpose) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * File position is the base builder's mdat position for a block of dataSize bytes, plus offset
     * within that block; the estimate moves to the frame's end, so cts 3000 with frame duration 40
     * makes it at least 3040.
     */
    public void addVideoIndexEntry(final long sampleCts, final int dataSize, final int offset, final int length, final boolean syncPoint) {
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        estimatedDuration = Math.max(estimatedDuration, sampleCts + videoFrameDuration);
        videoIndex.addSample(sampleCts, dataSize, fileOffset, length, syncPoint);
    }

    public void addAudioIndexEntry(final long sampleCts, final int dataSize, final int offset, final int length) {
        addAudioIndexEntry(0, sampleCts, dataSize, offset, length);
    }

    public void addAudioIndexEntry(final int audioTrackIndex, final long sampleCts, final int dataSize, final int offset, final int length) {
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        // Audio raises the estimate only to the sample's start cts, with no duration added.
        estimatedDuration = Math.max(estimatedDuration, sampleCts);
        audioTracks.get(audioTrackIndex).index().addSample(sampleCts, dataSize, fileOffset, length, true);
    }

    public void addSubtitleIndexEntry(final SubtitleStreamPurpose purpose, final long sampleCts, final int dataSize, final int offset, final int length) {
        final int trackIdx = getSubtitleTrackIndex(purpose);
        // The purpose must already be registered with setSubtitleMeta; subtitle samples leave the
        // duration estimate unchanged.
        assert trackIdx != -1 : "No metadata for subtitle track " + purpose;
        final long fileOffset = getMdatDataPosition(dataSize) + offset;
        subtitleIndex[trackIdx].addSample(sampleCts, dataSize, fileOffset, length, true);
    }

    @Override
    public void addMdatData(final ByteBuffer mdatData) {
        // Marks output as started so poll begins returning the base builder's buffers.
        startedWriting = true;
        super.addMdatData(mdatData);
    }

    @Override
    public boolean addMdatDataExternal(final int bytes) {
        startedWriting = true;
        return super.addMdatDataExternal(bytes);
    }

    public void setPssCompatibilityFlags(final int compatibilityFlags) {
        this.compatibilityFlags = compatibilityFlags;
    }

    public void setPrerecordTransition(final long prerecordTransition) {
        this.prerecordTransition = prerecordTransition;
    }

    /**
     * Finishes the mdat, sets the file duration from estimatedDuration, then describes each track
     * from its index: video if registered, every audio track in registration order, then
     * subtitles.
     */
    @Override
    public void mdatComplete() throws IOException {
        startedWriting = true;
        super.mdatComplete();

        super.setDuration(estimatedDuration, sampleTimebase);

        if (videoMeta != null) {
            setVideoTrackInfo(videoMeta, videoIndex, videoMatrix);
        }
        for (final AudioTrack audioTrack : audioTracks) {
            addAudioTrackInfo(audioTrack.meta(), audioTrack.index());
        }
        final AudioStreamMetadata audioMeta = getAudioMeta(); // this may be null

        long simpleBurnInTrackId = 0;
        long fullGpsTrackId = 0;
        long jsonBurnInTrackId = 0;

        if (subtitleIndex != null) {
            for (int i = 0; i < subtitleIndex.length; ++i) {
                // Subtitle tracks with no samples get no track info, so their ids stay 0, which
                // the check below reads as absent.
                if (subtitleIndex[i].frameCount > 0) {
                    final long trackId = addSubtitleTrackInfo(subtitleMeta[i], subtitleIndex[i]);
                    switch (subtitleMeta[i].purpose) {
                        case SIMPLE_BURN_IN -> simpleBurnInTrackId = trackId;
                        case FULL_GPS -> fullGpsTrackId = trackId;
                        case JSON_BURN_IN -> jsonBurnInTrackId = trackId;
                        default -> {
                        }
                    }
                }
            }
        }

        // The user box is written only when some value differs from its default.
        if (compatibilityFlags != 0 ||
                simpleBurnInTrackId != 0 ||
                fullGpsTrackId != 0 ||
                jsonBurnInTrackId != 0 ||
                prerecordTransition != 0 ||
                (audioMeta != null && audioMeta.channelMode != AudioStreamChannelMode.NORMAL)) {
            final UserBox ub = new UserBox(PssMp4Constants.PSS_COMPATIBILITY_BOX_TYPE);
            // Little-endian layout: a 4-byte flags word, a 1-byte simple burn-in track id and a
            // 1-byte full GPS track id, then optionally an 8-byte prerecord transition, a 1-byte
            // JSON burn-in track id and a 1-byte channel mode ordinal, 16 bytes at most; each
            // track id is cut to its low byte.
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(compatibilityFlags);
            bb.put((byte) simpleBurnInTrackId);
            bb.put((byte) fullGpsTrackId);
            // The extended tail is added only when one of its own fields needs it; otherwise the
            // box data is the 6-byte short form.
            if (prerecordTransition > 0 ||
                    jsonBurnInTrackId != 0 ||
                    (audioMeta != null && audioMeta.channelMode != AudioStreamChannelMode.NORMAL)) {
                bb.putLong(prerecordTransition);
                bb.put((byte) jsonBurnInTrackId);
                // Channel mode comes from the first audio track only, and is 0 when there is no
                // audio.
                bb.put(audioMeta != null ? (byte) audioMeta.channelMode.ordinal() : 0);
            }
            bb.flip();
            ub.setData(IoUtil.toByteArray(bb));
            addUserBox(ub);
        }
    }
}
