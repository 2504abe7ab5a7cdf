package com.albenex.pss.util.mp4;

/**
 * Makes each mdat box exactly as large as the data queued when it is opened, so no padding is
 * ever written; a file gets as many mdat boxes as there were write bursts.
 */
public class ChunkingMdatAllocator implements MdatAllocator {

    @Override
    public long getMdatSize(long queuedDataLength) {
        return queuedDataLength;
    }
}
