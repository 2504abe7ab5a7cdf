package com.albenex.pss.manager.logic.ccaware.model.command;

/**
 * A stream command response that reports a failure: where it happened and what it was.
 */
public class StreamCommandErrorAdto extends StreamCommandResponseAdto {
    public String source;
    public String message;
}
