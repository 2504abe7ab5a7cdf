package com.albenex.pss.manager.logic.grid.dto;

/**
 * A grid request or response that carries an id, so that a worker waiting for the core's response
 * (BaseBlockingWorkerHelper) can match it to its request. The core copies the id of a request into
 * its response.
 */
public class GridMsgWithId {

    /** Set by the worker for each request; 0 until then. */
    public int msgId;
}
