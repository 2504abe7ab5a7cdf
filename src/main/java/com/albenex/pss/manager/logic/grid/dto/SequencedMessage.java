package com.albenex.pss.manager.logic.grid.dto;

/**
 * A grid message that carries the sequence number of a request, so that its response can be
 * matched to the request waiting for it (GridWebSocket.sendJsonAndWaitForResponse).
 */
public class SequencedMessage {

    /** Set by the sender of a request; a response carries back the number of its request. */
    public int seq;
}
