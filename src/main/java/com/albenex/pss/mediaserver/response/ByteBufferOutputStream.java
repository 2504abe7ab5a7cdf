package com.albenex.pss.mediaserver.response;

import java.nio.ByteBuffer;

/**
 * Somewhere whole buffers of output can be written, such as a media response body.
 */
public interface ByteBufferOutputStream {

    void writeBuffer(ByteBuffer data);
}
