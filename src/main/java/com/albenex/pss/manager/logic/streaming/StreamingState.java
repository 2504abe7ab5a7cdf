package com.albenex.pss.manager.logic.streaming;

import com.albenex.pss.util.DateUtil;

/**
 * Whether a device is live streaming, when its streaming last started and stopped, and when the
 * started and stopped notifications were last sent (milliseconds; 0 for never).
 */
public class StreamingState {

    public boolean streaming;
    public long lastStreamingStarted;
    public long lastStreamingStopped;
    public long startedNotificationSent;
    public long stoppedNotificationSent;

    public void streamingStart() {
        streaming = true;
        lastStreamingStarted = DateUtil.currentTimeMillis();
    }

    public void streamingStop() {
        streaming = false;
        lastStreamingStopped = DateUtil.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "StreamingState{streaming=" + streaming + ", started=" + lastStreamingStarted + ", stopped=" + lastStreamingStopped + "}";
    }
}
