package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to a file lock request or upgrade: whether the lock is held, and why not.
 */
public class FileLockRespMsg extends GridMsgWithId {
    public long lockId;
    public boolean success;
    public String failure;
}
