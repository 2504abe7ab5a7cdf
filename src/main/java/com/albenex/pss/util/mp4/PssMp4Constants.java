package com.albenex.pss.util.mp4;

/**
 * Identifiers of the product's own boxes in MP4/MOV files.
 * <p>
 * The user box (uuid) types carry the recording's header and footer blocks and a compatibility
 * record; the four-character types name the boxes in the user data (udta) box. Files are only
 * read back correctly when writer and reader agree on these values, so they must never change once
 * files have been written with them.
 */
public final class PssMp4Constants {

    private PssMp4Constants() {
    }

    /** User box holding the recording's header block. */
    public static final byte[] PSS_HEADER_USER_BOX_TYPE = {
        (byte) 0x4e, (byte) 0x59, (byte) 0xdb, (byte) 0x3b, (byte) 0x3a, (byte) 0x2b, (byte) 0x40, (byte) 0x39,
        (byte) 0xbc, (byte) 0xdb, (byte) 0x02, (byte) 0x1d, (byte) 0xa4, (byte) 0x7b, (byte) 0x68, (byte) 0xe1
    };

    /** User box holding the recording's footer block. */
    public static final byte[] PSS_FOOTER_USER_BOX_TYPE = {
        (byte) 0x98, (byte) 0xe4, (byte) 0xff, (byte) 0xdf, (byte) 0x79, (byte) 0xda, (byte) 0x46, (byte) 0x99,
        (byte) 0xa0, (byte) 0x07, (byte) 0xbf, (byte) 0xbe, (byte) 0x59, (byte) 0x2e, (byte) 0xa3, (byte) 0xbe
    };

    /**
     * User box holding the compatibility record (little-endian int flags, burn-in track id, a
     * spare byte, long prerecord transition, JSON track id, channel mode index).
     */
    public static final byte[] PSS_COMPATIBILITY_BOX_TYPE = {
        (byte) 0x7e, (byte) 0xb9, (byte) 0x8e, (byte) 0xbb, (byte) 0x53, (byte) 0x95, (byte) 0x44, (byte) 0xe2,
        (byte) 0x87, (byte) 0x9a, (byte) 0x1d, (byte) 0x46, (byte) 0xb7, (byte) 0x4d, (byte) 0x8a, (byte) 0x1e
    };

    /** udta box naming the recording's time zone ({@link PssTimeZoneBox}). */
    public static final String PSS_TIME_ZONE_BOX_TYPE = "pstz";

    /** udta box describing the burnt-in timecode track ({@link PssTimecodeTrackBox}). */
    public static final String PSS_TIMECODE_TRACK_BOX_TYPE = "pstc";
}
