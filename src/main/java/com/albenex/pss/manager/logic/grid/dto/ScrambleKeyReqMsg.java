package com.albenex.pss.manager.logic.grid.dto;

/**
 * A worker's request for the core's scramble (key-encryption) key, optionally creating it when
 * the core has none.
 */
public class ScrambleKeyReqMsg extends GridMsgWithId {
    public boolean createIfMissing;
}
