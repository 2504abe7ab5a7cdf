package com.albenex.pss.mediaserver.stream;

import java.nio.ByteBuffer;

/**
 * Receives the results of a multi-read, one call per requested range, identified by its index in
 * the request arrays.
 */
public interface MultiReadReceiver {

    /**
     * @param isShort true when fewer bytes than requested were available (end of file)
     * @param error null on success
     */
    void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error);
}
