package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;

import com.googlecode.mp4parser.AbstractFullBox;

/**
 * Sample dependency type box (sdtp) that keeps its one byte per sample as raw bytes, rather than
 * an object per sample, so large indexes stay small.
 * <p>
 * Each byte: is_leading (2 bits), sample_depends_on (2), sample_is_depended_on (2),
 * sample_has_redundancy (2).
 */
public class MySampleDependencyTypeBox extends AbstractFullBox {

    public static final String TYPE = "sdtp";

    private byte[] entries = new byte[0];

    public MySampleDependencyTypeBox() {
        super(TYPE);
    }

    public byte[] getEntries() {
        if (!isParsed()) {
            parseDetails();
        }
        return entries;
    }

    public void setEntries(byte[] entries) {
        this.entries = entries == null ? new byte[0] : entries;
    }

    public int getSampleCount() {
        return getEntries().length;
    }

    /** sample_depends_on of the 0-based sample: 1 = depends on others, 2 = does not (a key frame). */
    public int getSampleDependsOn(int sampleIndex) {
        byte[] e = getEntries();
        return sampleIndex >= 0 && sampleIndex < e.length ? (e[sampleIndex] >> 4) & 3 : 0;
    }

    /** sample_is_depended_on of the 0-based sample: 1 = others depend on it, 2 = none do. */
    public int getSampleIsDependedOn(int sampleIndex) {
        byte[] e = getEntries();
        return sampleIndex >= 0 && sampleIndex < e.length ? (e[sampleIndex] >> 2) & 3 : 0;
    }

    /** Whether no other sample depends on the 0-based sample, so it can be dropped. */
    public boolean isDisposable(int sampleIndex) {
        return getSampleIsDependedOn(sampleIndex) == 2;
    }

    @Override
    protected long getContentSize() {
        return 4 + entries.length;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        writeVersionAndFlags(byteBuffer);
        byteBuffer.put(entries);
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        parseVersionAndFlags(content);
        entries = new byte[content.remaining()];
        content.get(entries);
    }

    @Override
    public String toString() {
        return "MySampleDependencyTypeBox[samples=" + getEntries().length + "]";
    }
}
