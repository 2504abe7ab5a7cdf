package com.albenex.pss.util.mp4;

/**
 * A {@link Mp4Builder.TrackIndex} kept in fixed arrays. Timestamps are in ticks of the given
 * clock; the timestamp array has one entry more than the capacity, so the end time of the last
 * sample can be stored after it.
 */
public class SimpleTrackIndex implements Mp4Builder.TrackIndex {

    protected final int clock;
    protected final boolean[] syncPoints;
    protected final long[] timestamps;
    protected final long[] offsets;
    protected final int[] sizes;
    protected int count;

    /**
     * @param capacity the number of samples the index can hold
     * @param clock ticks per second of the timestamps
     */
    public SimpleTrackIndex(int capacity, int clock) {
        this.clock = clock;
        this.syncPoints = new boolean[capacity + 1];
        this.timestamps = new long[capacity + 1];
        this.offsets = new long[capacity + 1];
        this.sizes = new int[capacity + 1];
    }

    public int getCapacity() {
        return sizes.length - 1;
    }

    public int getClock() {
        return clock;
    }

    /** Appends a sample; returns false when the index is full. */
    public boolean add(long timestamp, long offset, int size, boolean syncPoint) {
        if (count >= getCapacity()) {
            return false;
        }
        timestamps[count] = timestamp;
        offsets[count] = offset;
        sizes[count] = size;
        syncPoints[count] = syncPoint;
        count++;
        return true;
    }

    public void clear() {
        count = 0;
    }

    @Override
    public int getSampleCount() {
        return count;
    }

    @Override
    public long getSampleDisplayPts(int i, int timebase) {
        if (timebase == clock) {
            return timestamps[i];
        }
        return Math.round((double) timestamps[i] * timebase / clock);
    }

    @Override
    public long getSampleOffset(int i) {
        return offsets[i];
    }

    @Override
    public int getSampleLength(int i) {
        return sizes[i];
    }

    @Override
    public boolean getSampleIsSyncPoint(int i) {
        return syncPoints[i];
    }

    @Override
    public long getTotalSampleSize() {
        long total = 0;
        int n = getSampleCount();
        for (int i = 0; i < n; i++) {
            total += sizes[i];
        }
        return total;
    }
}
