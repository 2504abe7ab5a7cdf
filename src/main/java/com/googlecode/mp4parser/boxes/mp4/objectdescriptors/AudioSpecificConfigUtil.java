package com.googlecode.mp4parser.boxes.mp4.objectdescriptors;

/**
 * Reads the raw bytes of an AudioSpecificConfig, which the library keeps without a getter.
 */
public class AudioSpecificConfigUtil {

    /** The config's bytes as read from the file (null for a config made in memory). */
    public static byte[] getConfigBytes(AudioSpecificConfig config) {
        return config.configBytes;
    }
}
