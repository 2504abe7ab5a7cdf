package com.albenex.pss.mediaserver.video;

import java.util.Arrays;

/**
 * A frame index read once from a file's container and kept in arrays: per frame (in decode
 * order) the display time, the position and size packed in one long (see
 * {@link #encodePositionAndSize}), the flags and, for reordered video, the decode to display
 * offsets. The subclasses carry the stream metadata of video, audio and subtitle streams.
 */
public abstract class PrecomputedVideoFileIndex implements VideoFileIndex {

    /** bits of the packed value that hold the size; the position takes the rest */
    private static final int SIZE_BITS = 24;
    private static final long SIZE_MASK = (1L << SIZE_BITS) - 1;

    private double duration;
    private int size;
    private double[] timestamps = new double[0];
    private long[] positionsAndSizes = new long[0];
    private byte[] flags = new byte[0];
    private byte[] decodeToDisplayOffsets;

    /**
     * Packs a file position (up to 1 TB) and a frame size (up to 16 MB) in one long.
     */
    public static long encodePositionAndSize(long position, long size) throws java.io.IOException {
        if (size < 0 || size > SIZE_MASK || position < 0 || position >= (1L << (63 - SIZE_BITS))) {
            throw new java.io.IOException("Frame out of the index range: position " + position + " size " + size);
        }
        return (position << SIZE_BITS) | size;
    }

    public static long decodePosition(long positionAndSize) {
        return positionAndSize >>> SIZE_BITS;
    }

    public static int decodeSize(long positionAndSize) {
        return (int) (positionAndSize & SIZE_MASK);
    }

    /**
     * For frames stored out of display order (B frames): gives each frame (in decode order) how
     * many places later or earlier it is shown, and marks the frames shown out of order as
     * disposable. The timestamps stay the display times.
     */
    public static byte[] fixArraysForComplexGop(double[] timestamps, byte[] flags, int size) {
        Integer[] order = new Integer[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> {
            int c = Double.compare(timestamps[a], timestamps[b]);
            return c != 0 ? c : Integer.compare(a, b);
        });
        byte[] offsets = new byte[size];
        for (int displayIndex = 0; displayIndex < size; displayIndex++) {
            int decodeIndex = order[displayIndex];
            int offset = Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, displayIndex - decodeIndex));
            offsets[decodeIndex] = (byte) offset;
            if (offset < 0 && (flags[decodeIndex] & FLAG_SYNC_POINT) == 0) {
                flags[decodeIndex] |= FLAG_DISPOSABLE;
            }
        }
        return offsets;
    }

    /** True when the stream kind can have reordered frames (video). */
    public boolean acceptsDecodeToDisplayOffsets() {
        return false;
    }

    /**
     * Fills the index.
     * @param duration - the stream's length in seconds; null to take it from the last frame
     */
    public void populate(Double duration, int size, double[] timestamps, long[] positionsAndSizes, byte[] flags,
            byte[] decodeToDisplayOffsets) {
        this.size = size;
        this.timestamps = timestamps;
        this.positionsAndSizes = positionsAndSizes;
        this.flags = flags;
        this.decodeToDisplayOffsets = acceptsDecodeToDisplayOffsets() ? decodeToDisplayOffsets : null;
        if (duration != null) {
            this.duration = duration;
        } else {
            double max = 0;
            for (int i = 0; i < size; i++) {
                max = Math.max(max, timestamps[i]);
            }
            // the last frame lasts as long as the average frame
            this.duration = size > 1 ? max + max / (size - 1) : max;
        }
    }

    @Override
    public double getVideoDuration() {
        return duration;
    }

    @Override
    public int getFrameCount() {
        return size;
    }

    @Override
    public double getTimestamp(int frame) {
        return timestamps[frame];
    }

    @Override
    public long getPosition(int frame) {
        return decodePosition(positionsAndSizes[frame]);
    }

    @Override
    public int getFrameSize(int frame) {
        return decodeSize(positionsAndSizes[frame]);
    }

    @Override
    public int getFlags(int frame) {
        return flags[frame] & 0xff;
    }

    public int getDecodeToDisplayOffset(int frame) {
        return decodeToDisplayOffsets == null ? 0 : decodeToDisplayOffsets[frame];
    }

    @Override
    public int findFrameAtOrBefore(double time) {
        if (decodeToDisplayOffsets == null) {
            // decode order is display order: binary search
            int lo = 0, hi = size - 1, found = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (timestamps[mid] <= time) {
                    found = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            return found;
        }
        int found = -1;
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < size; i++) {
            if (timestamps[i] <= time && timestamps[i] >= best) {
                best = timestamps[i];
                found = i;
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + size + " frames, " + duration + "s"
                + (decodeToDisplayOffsets != null ? ", reordered" : "") + "}";
    }

    /** The index of a video stream. */
    public static class Video extends PrecomputedVideoFileIndex implements VideoFileVideoIndex {
        private final VideoStreamMetadata metadata;

        public Video(VideoStreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public VideoStreamMetadata getMetadata() {
            return metadata;
        }

        @Override
        public boolean acceptsDecodeToDisplayOffsets() {
            return true;
        }
    }

    /** The index of an audio stream. */
    public static class Audio extends PrecomputedVideoFileIndex implements VideoFileAudioIndex {
        private final AudioStreamMetadata metadata;

        public Audio(AudioStreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public AudioStreamMetadata getMetadata() {
            return metadata;
        }
    }

    /** The index of a subtitle stream. */
    public static class Subtitle extends PrecomputedVideoFileIndex implements VideoFileSubtitleIndex {
        private final SubtitleStreamMetadata metadata;

        public Subtitle(SubtitleStreamMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public SubtitleStreamMetadata getMetadata() {
            return metadata;
        }
    }
}
