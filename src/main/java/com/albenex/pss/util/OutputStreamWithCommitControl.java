package com.albenex.pss.util;

/**
 * An output stream whose data is only made permanent (committed) when it is closed, and which
 * can be told not to commit, so that a close after an error leaves nothing behind.
 */
public interface OutputStreamWithCommitControl {

    /** Whether closing the stream commits what was written. */
    void setCommitOnClose(boolean commit);
}
