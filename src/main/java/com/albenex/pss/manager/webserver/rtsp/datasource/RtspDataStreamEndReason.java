package com.albenex.pss.manager.webserver.rtsp.datasource;

/**
 * Why a data stream stopped playing: closed as asked, or ended by an error.
 */
public enum RtspDataStreamEndReason {
    CLOSED,
    ERROR
}
