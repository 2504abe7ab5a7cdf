package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.pss.avstream.AvStreamMetadata;

/**
 * Receives what a data source learns about its content: the streams it has (once known), and that
 * it closed, with the reason.
 */
public interface RtspDataSourceListener {
    void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta);

    void sourceClosed(String reason);
}
