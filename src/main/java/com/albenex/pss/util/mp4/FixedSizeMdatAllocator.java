package com.albenex.pss.util.mp4;

/**
 * Always allocates the same mdat size; the size must be known in advance (for layouts that put
 * the moov box before the data).
 */
public class FixedSizeMdatAllocator implements MdatAllocator {

    private final long size;

    public FixedSizeMdatAllocator(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public long getMdatSize(long queuedDataLength) {
        return size;
    }
}
