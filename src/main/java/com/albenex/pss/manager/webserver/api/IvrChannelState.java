package com.albenex.pss.manager.webserver.api;

/**
 * Web API JSON for the state of one audio/video input of an in-vehicle recorder: the input's
 * name and the error, if any, of its recording stream and of its live view stream. A null error
 * means the stream is working (or the input has no such stream).
 */
public record IvrChannelState(String name, String primaryError, String liveViewError) {
}
