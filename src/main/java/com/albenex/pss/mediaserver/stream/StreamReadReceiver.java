package com.albenex.pss.mediaserver.stream;

import java.nio.ByteBuffer;

/**
 * Receives a sequential read from a media stream chunk by chunk. The next chunk is delivered only
 * after the callback of the previous one has been called.
 */
public interface StreamReadReceiver {

    /**
     * Acknowledges a chunk; stop=true asks the stream to read no further.
     */
    interface ReceiveDataCompleteCallback {
        void receiveDataComplete(boolean stop);
    }

    void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback);

    /**
     * Called once at the end: eof when the end of the range or file was reached, stopped when the
     * receiver asked to stop, error when the read failed (null otherwise).
     */
    void finished(boolean eof, boolean stopped, String error);
}
