/*
 * Decides whether a message may be sent: never while streaming, and otherwise only when no stop
 * has been recorded or the last stop is older than the wait time.
 */
package com.albenex.pss.manager.logic.notification;

public class StreamingState {

    public StreamingState(long messageWaitTime) {
        this.messageWaitTime = messageWaitTime;
    }

    // messageWaitTime is in seconds
    public boolean shouldSendMessage() {
        if (streaming == true) {
            return false;
        }
        return lastStreamingStopped == null
                || lastStreamingStopped < System.currentTimeMillis() - messageWaitTime * 1000;
    }

    public final long messageWaitTime;
    public boolean streaming;
    public Long lastStreamingStopped;

    public void streamingStart() {
        streaming = true;
    }

    public void streamingStop() {
        if (streaming) {
            // Only a real running-to-stopped change restarts the wait window, so a repeated stop
            // does not delay the next message.
            lastStreamingStopped = System.currentTimeMillis();
        }
        streaming = false;
    }

}
