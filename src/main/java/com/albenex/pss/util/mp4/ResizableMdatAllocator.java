package com.albenex.pss.util.mp4;

/**
 * Allocates whatever size was last set; fragment writers set the exact size of each fragment's
 * data before starting it.
 */
public class ResizableMdatAllocator implements MdatAllocator {

    private volatile long mdatSize;

    public void setMdatSize(long mdatSize) {
        this.mdatSize = mdatSize;
    }

    public long getMdatSize() {
        return mdatSize;
    }

    @Override
    public long getMdatSize(long queuedDataLength) {
        return mdatSize;
    }
}
