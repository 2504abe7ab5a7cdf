/*
 * Models the chan box as a full box holding a layout tag, a channel bitmap, a description count
 * and the raw description bytes. Getters force the library's lazy parse of a box read from a file
 * before returning fields, and setNumChannels replaces whatever was there with a tag-only layout.
 * Parsed description bytes are kept raw, so a box that was read is written back with the same
 * content.
 */
package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractFullBox;

/**
 * QuickTime audio channel layout box (chan): layout tag, channel bitmap and channel
 * descriptions. Only layouts given by tag are written.
 */
public class AudioChannelLayoutBox extends AbstractFullBox {

    public static final String TYPE = "chan";

    /** Mono. */
    public static final long LAYOUT_TAG_MONO = (100L << 16) | 1;
    /** Stereo, left and right. */
    public static final long LAYOUT_TAG_STEREO = (101L << 16) | 2;
    /** The given number of channels in order, without assigned positions (low 16 bits). */
    public static final long LAYOUT_TAG_DISCRETE_IN_ORDER = 147L << 16;

    /**
     * Each tag keeps the channel count in its low 16 bits, which getNumChannels reads back: stereo
     * is 101 << 16 | 2, which gives 2.
     */
    private long channelLayoutTag = LAYOUT_TAG_MONO;
    private long channelBitmap;
    private byte[] channelDescriptions = new byte[0];
    private long numberChannelDescriptions;

    public AudioChannelLayoutBox() {
        super(TYPE);
    }

    /** Sets the layout tag for the number of channels: mono, stereo, or discrete in order. */
    public void setNumChannels(int numChannels) {
        // Zero or negative counts also fall back to mono.
        if (numChannels <= 1) {
            channelLayoutTag = LAYOUT_TAG_MONO;
        } else if (numChannels == 2) {
            channelLayoutTag = LAYOUT_TAG_STEREO;
        } else {
            // Six channels give the discrete tag with 6 in the low bits; counts above 65535 are
            // cut to their low 16 bits.
            channelLayoutTag = LAYOUT_TAG_DISCRETE_IN_ORDER | (numChannels & 0xffff);
        }
        channelBitmap = 0;
        numberChannelDescriptions = 0;
        channelDescriptions = new byte[0];
    }

    public int getNumChannels() {
        return (int) (getChannelLayoutTag() & 0xffff);
    }

    public long getChannelLayoutTag() {
        if (!isParsed()) {
            parseDetails();
        }
        return channelLayoutTag;
    }

    public void setChannelLayoutTag(long channelLayoutTag) {
        this.channelLayoutTag = channelLayoutTag;
    }

    public long getChannelBitmap() {
        // Called only for its side effect of parsing a box read from a file before the bitmap is
        // returned.
        getChannelLayoutTag();
        return channelBitmap;
    }

    public void setChannelBitmap(long channelBitmap) {
        this.channelBitmap = channelBitmap;
    }

    @Override
    protected long getContentSize() {
        // This is 4 bytes of version and flags plus three 32-bit fields, then the description
        // bytes, so a tag-only box has 16 bytes of content.
        return 4 + 12 + channelDescriptions.length;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        writeVersionAndFlags(byteBuffer);
        IsoTypeWriter.writeUInt32(byteBuffer, channelLayoutTag);
        IsoTypeWriter.writeUInt32(byteBuffer, channelBitmap);
        IsoTypeWriter.writeUInt32(byteBuffer, numberChannelDescriptions);
        byteBuffer.put(channelDescriptions);
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        parseVersionAndFlags(content);
        channelLayoutTag = IsoTypeReader.readUInt32(content);
        channelBitmap = IsoTypeReader.readUInt32(content);
        numberChannelDescriptions = IsoTypeReader.readUInt32(content);
        channelDescriptions = new byte[content.remaining()];
        content.get(channelDescriptions);
    }

    @Override
    public String toString() {
        return "AudioChannelLayoutBox[tag=" + Long.toHexString(getChannelLayoutTag()) + "]";
    }
}
