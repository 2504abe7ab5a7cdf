package com.albenex.pss.manager.logic.grid.dto;

/**
 * A worker asks the core to encrypt (SCRAMBLE_DATA_REQ) or decrypt (DESCRAMBLE_DATA_REQ) data
 * with the core's key encryptor and the named key.
 */
public class ScrambledDataReqMsg extends GridMsgWithId {
    public String keyId;
    public byte[] data;
}
