package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;

import java.io.InputStream;

/**
 * A download pipe that takes its data as streams arriving for its requests.
 */
public interface StreamingDownloadPipeContext {

    /**
     * Takes the data of the request with the given id from the stream, reading it in the
     * background when async, and reports the outcome to the callback.
     */
    void acceptStream(String requestId, InputStream in, boolean async, DownloadRequestRegistry.IncomingStreamCallback callback);
}
