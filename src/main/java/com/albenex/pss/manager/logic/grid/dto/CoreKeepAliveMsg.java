package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to a worker's keep-alive: the base of the version numbers the worker may
 * allocate.
 */
public class CoreKeepAliveMsg {
    public long rvnAllocateNumberBase;
}
