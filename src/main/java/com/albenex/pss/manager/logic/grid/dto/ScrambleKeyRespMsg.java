package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to a scramble key request: whether its key is usable, the key itself, or the
 * error when it could not be had.
 */
public class ScrambleKeyRespMsg extends GridMsgWithId {
    public boolean createIfMissing;
    public boolean keyOk;
    public byte[] key;
    public String error;

    @Override
    public String toString() {
        return "ScrambleKeyRespMsg [createIfMissing=" + createIfMissing + ", keyOk=" + keyOk + ", key="
                + (key != null ? "present" : "none") + ", error=" + error + "]";
    }
}
