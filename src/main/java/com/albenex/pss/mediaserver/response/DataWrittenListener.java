package com.albenex.pss.mediaserver.response;

/**
 * Told when data handed to a response has been written to the client, so the reader can send
 * more.
 */
@FunctionalInterface
public interface DataWrittenListener {

    void dataWritten();
}
