/*
 * Stores the time zone id as the box's whole content, with no length or terminator. The content
 * size is its UTF-8 byte count, and a box read from a file is parsed on the first getTimeZone
 * call.
 */
package com.albenex.pss.util.mp4;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import com.googlecode.mp4parser.AbstractBox;

/**
 * User data box holding the time zone the recording device was set to, as a UTF-8 time zone id
 * filling the box.
 */
public class PssTimeZoneBox extends AbstractBox {

    public static final String TYPE = PssMp4Constants.PSS_TIME_ZONE_BOX_TYPE;

    private String timeZone = "";

    public PssTimeZoneBox() {
        super(TYPE);
    }

    public PssTimeZoneBox(String timeZone) {
        this();
        setTimeZone(timeZone);
    }

    public String getTimeZone() {
        if (!isParsed()) {
            parseDetails();
        }
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        // Null is kept as the empty string, which writes a box with no content.
        this.timeZone = timeZone == null ? "" : timeZone;
    }

    @Override
    protected long getContentSize() {
        return timeZone.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        byteBuffer.put(timeZone.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void _parseDetails(ByteBuffer content) {
        byte[] bytes = new byte[content.remaining()];
        content.get(bytes);
        int end = bytes.length;
        // Trailing zero bytes are dropped, so content "UTC" followed by two zero bytes reads as
        // "UTC".
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        timeZone = new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "PssTimeZoneBox[timeZone=" + getTimeZone() + "]";
    }
}
