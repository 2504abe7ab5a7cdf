package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to NEW_SCRAMBLE_KEY_REQ: the new key id, or the error.
 */
public class NewScrambleKeyRespMsg extends GridMsgWithId {
    public String keyId;
    public String error;
}
