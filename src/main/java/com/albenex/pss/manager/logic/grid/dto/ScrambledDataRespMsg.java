package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to a scramble or descramble request: the result, or the error. keyInvalid is
 * set when the data does not decrypt with the key.
 */
public class ScrambledDataRespMsg extends GridMsgWithId {
    public byte[] data;
    public String error;
    public boolean keyInvalid;
}
