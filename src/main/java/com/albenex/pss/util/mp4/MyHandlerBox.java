/*
 * Reads and writes the hdlr box in either layout. Parsing sets the component type (null when the
 * field is zero) and whether the name is a counted or a null-terminated string, and writing emits
 * whichever layout those fields select. Getters parse the box content on first use, setters only
 * change the fields, and getContentSize must count exactly the bytes getContent writes.
 */
package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.HandlerBox;

/**
 * Handler reference box (hdlr) that writes both the QuickTime and the MPEG-4 form.
 * <p>
 * QuickTime puts a component type ("mhlr", "dhlr") where MPEG-4 has zero, and stores the name as
 * a counted (Pascal) string; MPEG-4 stores it null-terminated. Being a {@link HandlerBox}, the
 * library still finds it as the media's handler.
 */
public class MyHandlerBox extends HandlerBox {

    /**
     * Null means the component type field is written as four zero bytes.
     */
    private String componentType;
    private String handlerType = "";
    private String name;
    /**
     * Selects the name layout on write; parsing sets it from the bytes it finds.
     */
    private boolean nullTerminatedName = true;

    /** The QuickTime component type, or null (written as zero) for MPEG-4. */
    public String getComponentType() {
        ensureParsed();
        return componentType;
    }

    public void setComponentType(String componentType) {
        this.componentType = componentType;
    }

    @Override
    public String getHandlerType() {
        ensureParsed();
        return handlerType;
    }

    @Override
    public void setHandlerType(String handlerType) {
        this.handlerType = handlerType;
    }

    @Override
    public String getName() {
        ensureParsed();
        return name;
    }

    /** Sets the name, null-terminated (the MPEG-4 form). */
    @Override
    public void setName(String name) {
        setName(name, true);
    }

    /**
     * @param nullTerminated true for the MPEG-4 form, false for the QuickTime counted string
     */
    public void setName(String name, boolean nullTerminated) {
        this.name = name;
        this.nullTerminatedName = nullTerminated;
    }

    public boolean isNullTerminatedName() {
        ensureParsed();
        return nullTerminatedName;
    }

    /**
     * Boxes read from a file are parsed lazily, so each getter passes through here before reading
     * a field.
     */
    private void ensureParsed() {
        if (!isParsed()) {
            parseDetails();
        }
    }

    @Override
    public String getHumanReadableTrackType() {
        String readable = HandlerBox.readableTypes.get(getHandlerType());
        return readable != null ? readable : "Unknown Handler Type";
    }

    private byte[] nameBytes() {
        byte[] bytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        // The counted form keeps its length in one byte, so names longer than 255 UTF-8 bytes are
        // cut to 255.
        if (!nullTerminatedName && bytes.length > 255) {
            byte[] cut = new byte[255];
            System.arraycopy(bytes, 0, cut, 0, 255);
            return cut;
        }
        return bytes;
    }

    @Override
    protected long getContentSize() {
        // Version and flags, component type, handler type and 12 reserved bytes make 24 bytes
        // before the name.
        long size = 4 + 4 + 4 + 12;
        // The extra byte is the terminator in the MPEG-4 form or the count in the QuickTime form,
        // and a counted null name still takes its count byte; counted "Video" gives 24 + 5 + 1 =
        // 30.
        if (name != null || !nullTerminatedName) {
            size += nameBytes().length + 1;
        }
        return size;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        writeVersionAndFlags(byteBuffer);
        if (componentType != null) {
            byteBuffer.put(IsoFile.fourCCtoBytes(componentType));
        } else {
            IsoTypeWriter.writeUInt32(byteBuffer, 0);
        }
        byteBuffer.put(IsoFile.fourCCtoBytes(handlerType));
        IsoTypeWriter.writeUInt32(byteBuffer, 0);
        IsoTypeWriter.writeUInt32(byteBuffer, 0);
        IsoTypeWriter.writeUInt32(byteBuffer, 0);
        // A null name in the null-terminated form writes nothing, as getContentSize counts.
        if (nullTerminatedName) {
            if (name != null) {
                byteBuffer.put(nameBytes());
                byteBuffer.put((byte) 0);
            }
        } else {
            byte[] bytes = nameBytes();
            IsoTypeWriter.writeUInt8(byteBuffer, bytes.length);
            byteBuffer.put(bytes);
        }
    }

    @Override
    public void _parseDetails(ByteBuffer content) {
        parseVersionAndFlags(content);
        long component = IsoTypeReader.readUInt32(content);
        // The 32-bit value is split back into its four big-endian bytes to form the four-character
        // code.
        componentType = component == 0 ? null : IsoFile.bytesToFourCC(fourCc(component));
        handlerType = IsoTypeReader.read4cc(content);
        content.position(content.position() + 12);
        name = null;
        // With no bytes left the name stays null and the layout flag keeps its value.
        int remaining = content.remaining();
        if (remaining > 0) {
            byte[] bytes = new byte[remaining];
            content.get(bytes);
            int first = bytes[0] & 0xff;
            // The counted form is taken only when a component type is present and the first byte
            // equals the count of bytes after it, e.g. 6 remaining bytes starting with 5; anything
            // else is read up to the first zero byte or the end.
            if (componentType != null && first == remaining - 1) {
                // counted string
                nullTerminatedName = false;
                name = new String(bytes, 1, first, StandardCharsets.UTF_8);
            } else {
                nullTerminatedName = true;
                int end = 0;
                while (end < bytes.length && bytes[end] != 0) {
                    end++;
                }
                name = new String(bytes, 0, end, StandardCharsets.UTF_8);
            }
        }
    }

    private static byte[] fourCc(long value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    @Override
    public String toString() {
        return "MyHandlerBox[componentType=" + getComponentType() + ";handlerType=" + getHandlerType() + ";name=" + getName() + "]";
    }
}
