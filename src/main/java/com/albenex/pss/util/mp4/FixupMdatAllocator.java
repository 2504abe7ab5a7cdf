package com.albenex.pss.util.mp4;

/**
 * Allocates one very large mdat box whose header is rewritten with the real size when the data
 * ends. When the output turns out not to be seekable ({@link #setFixupSupported(boolean)} false)
 * the choice is left to a fallback allocator.
 */
public class FixupMdatAllocator implements MdatAllocator {

    /** The size announced until the header is fixed up: 1 TiB, as the split layout uses. */
    public static final long PROVISIONAL_MDAT_SIZE = 1024L * 1024L * 1024L * 1024L;

    private final MdatAllocator fallback;
    private volatile boolean fixupSupported = true;

    public FixupMdatAllocator() {
        this(new ChunkingMdatAllocator());
    }

    /**
     * @param fallback used when fixup is not supported
     */
    public FixupMdatAllocator(MdatAllocator fallback) {
        this.fallback = fallback != null ? fallback : new ChunkingMdatAllocator();
    }

    public void setFixupSupported(boolean fixupSupported) {
        this.fixupSupported = fixupSupported;
    }

    public boolean isFixupSupported() {
        return fixupSupported;
    }

    @Override
    public long getMdatSize(long queuedDataLength) {
        if (!fixupSupported) {
            return fallback.getMdatSize(queuedDataLength);
        }
        if (queuedDataLength <= 0) {
            return 0;
        }
        return Math.max(PROVISIONAL_MDAT_SIZE, queuedDataLength);
    }

    @Override
    public boolean useMdatPostFixup() {
        return fixupSupported || fallback.useMdatPostFixup();
    }
}
