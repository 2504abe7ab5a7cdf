package com.googlecode.mp4parser.boxes.mp4.objectdescriptors;

/**
 * Reads the raw bytes of a DecoderSpecificInfo, which the library keeps without a getter.
 */
public class DecoderSpecificInfoUtil {

    public static byte[] getBytes(DecoderSpecificInfo info) {
        return info.bytes;
    }
}
