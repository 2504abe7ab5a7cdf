package com.albenex.pss.manager.logic.grid.dto;

/**
 * A worker asks the core's key encryptor for a new encryption key id.
 */
public class NewScrambleKeyReqMsg extends GridMsgWithId {
}
