package com.albenex.pss.util.mp4;

/**
 * Decides how much data the next mdat box of an {@link Mp4Builder} holds.
 * <p>
 * The builder asks when it opens an mdat box and tells how many bytes of sample data are queued.
 * Space allocated but not filled is written as padding, unless {@link #useMdatPostFixup()} lets
 * the builder rewrite the header with the size actually used.
 */
public interface MdatAllocator {

    /**
     * @param queuedDataLength bytes of sample data waiting to be written
     * @return the data size of the next mdat box (header excluded), or a value &lt;= 0 when no box
     *         should be opened yet
     */
    long getMdatSize(long queuedDataLength);

    /**
     * Whether the builder may, when the data ends, rewrite the last mdat header with the size
     * actually used (the output must then be seekable).
     */
    default boolean useMdatPostFixup() {
        return false;
    }
}
