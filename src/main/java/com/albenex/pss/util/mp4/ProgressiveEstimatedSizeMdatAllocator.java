package com.albenex.pss.util.mp4;

/**
 * Sizes mdat boxes from an estimate of the total data size spread over a known duration. Each
 * box is allocated for the share of the estimate still to come after the current position, so a
 * box that fills early is followed by one for the rest, and an overestimate ends as padding.
 */
public class ProgressiveEstimatedSizeMdatAllocator implements MdatAllocator {

    private double estimatedDuration;
    private long estimatedSize;
    private double position;

    /** The duration, in seconds, that the estimated size covers. */
    public synchronized void setEstimatedDuration(double estimatedDuration) {
        this.estimatedDuration = estimatedDuration;
    }

    /** The estimated total data size in bytes. */
    public synchronized void setEstimatedSize(long estimatedSize) {
        this.estimatedSize = estimatedSize;
    }

    /** The time, in seconds from the start, of the latest data given to the builder. */
    public synchronized void setPosition(double position) {
        this.position = position;
    }

    public synchronized long getEstimatedRemainingSize() {
        if (estimatedSize <= 0) {
            return 0;
        }
        if (estimatedDuration <= 0 || position <= 0) {
            return estimatedSize;
        }
        double remainingFraction = (estimatedDuration - position) / estimatedDuration;
        if (remainingFraction <= 0) {
            return 0;
        }
        return (long) Math.ceil(estimatedSize * Math.min(1.0, remainingFraction));
    }

    @Override
    public long getMdatSize(long queuedDataLength) {
        if (queuedDataLength <= 0) {
            return 0;
        }
        return Math.max(queuedDataLength, getEstimatedRemainingSize());
    }
}
