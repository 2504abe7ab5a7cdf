package com.albenex.pss.qbox;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

import com.google.gson.JsonParseException;

/**
 * The payload of the PSS header qbox: a 140-byte block of fixed fields, big-endian, followed by
 * a JSON document (see QBoxPssHeaderExtraData). Bytes of the block that no field here names are
 * kept as read, so a header that is read, changed and written again keeps them.
 * <pre>
 *   0  u32 file version
 *   4  i64 recording start time, ms since the epoch
 *  16  i64 file start time, ms since the epoch
 *  32  u16 video standard, 34 u16 audio standard (file version 2 and later)
 *  36  u32 stream flags: 0x01000000 video enabled, 0x00000001 audio enabled
 *  42  u16 length of the JSON document
 *  96  i64 first and 104 i64 last sample CTS, 112 i64 CTS of the end of the prerecord (footer)
 * 140  JSON document
 * </pre>
 */
public class QBoxPssHeader {

    /** Bytes of the fixed fields before the JSON document. */
    public static final int FIXED_SIZE = 140;

    private static final int OFF_FILE_VERSION = 0;
    private static final int OFF_RECORDING_START = 4;
    private static final int OFF_FILE_START = 16;
    private static final int OFF_VSTD = 32;
    private static final int OFF_ASTD = 34;
    private static final int OFF_FLAGS = 36;
    private static final int OFF_JSON_LENGTH = 42;
    static final int OFF_CTS_START = 96;
    static final int OFF_CTS_STOP = 104;
    static final int OFF_PRERECORD_TRANSITION = 112;

    private static final int FLAG_VIDEO = 0x01000000;
    private static final int FLAG_AUDIO = 0x00000001;

    protected final ByteBuffer fixed = ByteBuffer.allocate(FIXED_SIZE);
    private byte[] json = new byte[0];

    public QBoxPssHeader() {
    }

    /** Reads the header from the payload at the buffer's position. */
    static <T extends QBoxPssHeader> T read(T h, ByteBuffer payload) throws MalformedQBoxException {
        if (payload.remaining() < FIXED_SIZE) {
            throw new MalformedQBoxException("PSS header shorter than " + FIXED_SIZE + " bytes");
        }
        payload.get(h.fixed.array());
        int jsonLength = h.fixed.getShort(OFF_JSON_LENGTH) & 0xffff;
        if (payload.remaining() < jsonLength) {
            throw new MalformedQBoxException("PSS header JSON runs past the box");
        }
        byte[] json = new byte[jsonLength];
        payload.get(json);
        ((QBoxPssHeader) h).json = json;
        return h;
    }

    /** Bytes of the header when written: the fixed fields and the JSON document. */
    public int getByteLength() {
        return FIXED_SIZE + json.length;
    }

    /** Writes the header at the buffer's position. */
    public void write(ByteBuffer bb) {
        fixed.putShort(OFF_JSON_LENGTH, (short) json.length);
        bb.put(fixed.array());
        bb.put(json);
    }

    public int getFileVersion() {
        return fixed.getInt(OFF_FILE_VERSION);
    }

    public void setFileVersion(int fileVersion) {
        fixed.putInt(OFF_FILE_VERSION, fileVersion);
    }

    /** Whether this file version has the video standard field. */
    public boolean containsVideoFlag() {
        return getFileVersion() >= 2;
    }

    /** Whether this file version has the audio standard field. */
    public boolean containsAudioFlag() {
        return getFileVersion() >= 2;
    }

    public short getVStd() {
        return fixed.getShort(OFF_VSTD);
    }

    public void setVStd(short vStd) {
        fixed.putShort(OFF_VSTD, vStd);
    }

    public short getAStd() {
        return fixed.getShort(OFF_ASTD);
    }

    public void setAStd(short aStd) {
        fixed.putShort(OFF_ASTD, aStd);
    }

    public boolean isVideoEnabled() {
        return (fixed.getInt(OFF_FLAGS) & FLAG_VIDEO) != 0;
    }

    public void setVideoEnabled(boolean enabled) {
        setFlag(FLAG_VIDEO, enabled);
    }

    public boolean isAudioEnabled() {
        return (fixed.getInt(OFF_FLAGS) & FLAG_AUDIO) != 0;
    }

    public void setAudioEnabled(boolean enabled) {
        setFlag(FLAG_AUDIO, enabled);
    }

    private void setFlag(int flag, boolean enabled) {
        int flags = fixed.getInt(OFF_FLAGS);
        fixed.putInt(OFF_FLAGS, enabled ? flags | flag : flags & ~flag);
    }

    public long getRecordingStartTimeMillis() {
        return fixed.getLong(OFF_RECORDING_START);
    }

    public void setRecordingStartTimeMillis(long millis) {
        fixed.putLong(OFF_RECORDING_START, millis);
    }

    public Date getRecordingStartTimeDate() {
        return new Date(getRecordingStartTimeMillis());
    }

    public long getFileStartTimeMillis() {
        return fixed.getLong(OFF_FILE_START);
    }

    public void setFileStartTimeMillis(long millis) {
        fixed.putLong(OFF_FILE_START, millis);
    }

    public Date getFileStartTimeDate() {
        return new Date(getFileStartTimeMillis());
    }

    public byte[] getJson() {
        return json;
    }

    /** Replaces the JSON document; it must fit the 16-bit length field. */
    public void setJson(byte[] json) {
        if (json.length > 0xffff) {
            throw new IllegalArgumentException("PSS header JSON too long: " + json.length);
        }
        this.json = Arrays.copyOf(json, json.length);
    }

    /** The parsed JSON document, or null when there is none or it does not parse. */
    public QBoxPssHeaderExtraData decodeExtraData() {
        if (json.length == 0) {
            return null;
        }
        try {
            return MetadataGsonBuilder.createSimpleGson().fromJson(new String(json, StandardCharsets.UTF_8), QBoxPssHeaderExtraData.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
