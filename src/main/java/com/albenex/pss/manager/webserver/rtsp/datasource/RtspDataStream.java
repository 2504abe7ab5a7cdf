package com.albenex.pss.manager.webserver.rtsp.datasource;

/**
 * One client's playback of a data source. Frames flow to the listener once it is set; close ends
 * the playback.
 */
public interface RtspDataStream {
    void setListener(RtspDataStreamListener listener);

    void close();

    /** Asks the source to start from a key frame again, where it can. */
    void requestSync();

    /** True when the stream paces itself to the client (rather than sending frames as they come). */
    boolean isFlowControlled();
}
