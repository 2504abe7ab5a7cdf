package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

/**
 * Live view of a stream as it is: receivers attach straight to the source, with the frame rate
 * cap IvrLiveViewAvStream starts with (31 fps), no I-frame-only thumbnails and no flipping.
 */
public class SimpleLiveViewAvStream implements LiveViewAvStream {

    private static final int MAX_FPS = 31;

    private final AvStream src;

    public SimpleLiveViewAvStream(AvStream src) {
        this.src = src;
    }

    @Override
    public AvStream getSrc() {
        return src;
    }

    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        src.addStreamReceiver(listenerWrapper);
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        src.removeStreamReceiver(listenerWrapper);
    }

    @Override
    public int getMaxFps() {
        return MAX_FPS;
    }

    @Override
    public int getMaxThumbnailFps() {
        return MAX_FPS;
    }

    @Override
    public boolean getIframeOnlyThumbnails() {
        return false;
    }

    @Override
    public boolean shouldHflip(RtspVideoStreamMetadata meta) {
        return false;
    }

    @Override
    public String toString() {
        return "live view of " + src;
    }
}
