package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.googlecode.mp4parser.AbstractBox;

/**
 * User data box describing the burnt-in timecode track of a recording: its format, whether the
 * track carries field offsets, and the Golomb parameter M those offsets are coded with.
 * <p>
 * Content: one flags byte (bit 0 = contains field offsets), uint32 Golomb M, then the format as
 * UTF-8 filling the rest of the box.
 */
public class PssTimecodeTrackBox extends AbstractBox {

    public static final String TYPE = PssMp4Constants.PSS_TIMECODE_TRACK_BOX_TYPE;

    private String format = "";
    private boolean containsFieldOffsets;
    private int fieldOffsetsGolombM;

    public PssTimecodeTrackBox() {
        super(TYPE);
    }

    public PssTimecodeTrackBox(String format, boolean containsFieldOffsets, int fieldOffsetsGolombM) {
        this();
        this.format = format == null ? "" : format;
        this.containsFieldOffsets = containsFieldOffsets;
        this.fieldOffsetsGolombM = fieldOffsetsGolombM;
    }

    private void ensureParsed() {
        if (!isParsed()) {
            parseDetails();
        }
    }

    public String getFormat() {
        ensureParsed();
        return format;
    }

    public boolean getContainsFieldOffsets() {
        ensureParsed();
        return containsFieldOffsets;
    }

    public int getFieldOffsetsGolombM() {
        ensureParsed();
        return fieldOffsetsGolombM;
    }

    @Override
    protected long getContentSize() {
        return 1 + 4 + format.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        IsoTypeWriter.writeUInt8(byteBuffer, containsFieldOffsets ? 1 : 0);
        IsoTypeWriter.writeUInt32(byteBuffer, fieldOffsetsGolombM & 0xffffffffL);
        byteBuffer.put(format.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        if (content.remaining() >= 1) {
            containsFieldOffsets = (IsoTypeReader.readUInt8(content) & 1) != 0;
        }
        if (content.remaining() >= 4) {
            fieldOffsetsGolombM = (int) IsoTypeReader.readUInt32(content);
        }
        byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        format = new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "PssTimecodeTrackBox[format=" + getFormat() + ", containsFieldOffsets=" + getContainsFieldOffsets()
            + ", fieldOffsetsGolombM=" + getFieldOffsetsGolombM() + "]";
    }
}
