package com.albenex.pss.util.mp4;

/**
 * Allocates the first mdat box with an estimate of the whole data size (an upper bound, such as
 * the size of the source file), so that normally one box holds all the data and the unused
 * remainder is padding. Should the estimate be exceeded, later boxes are sized to the queued data.
 */
public class EstimatedSizeMdatAllocator implements MdatAllocator {

    private final long estimatedSize;
    private boolean first = true;

    public EstimatedSizeMdatAllocator(long estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    public long getEstimatedSize() {
        return estimatedSize;
    }

    @Override
    public synchronized long getMdatSize(long queuedDataLength) {
        if (queuedDataLength <= 0) {
            return 0;
        }
        if (first) {
            first = false;
            return Math.max(estimatedSize, queuedDataLength);
        }
        return queuedDataLength;
    }
}
