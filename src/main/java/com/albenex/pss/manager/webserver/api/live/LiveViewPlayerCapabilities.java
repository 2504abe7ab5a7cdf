package com.albenex.pss.manager.webserver.api.live;

/**
 * What the browser player of a live view can play: whether it plays fragmented MP4 through
 * Media Source Extensions, and the codec string it asked for (for MSE, the codec it supports;
 * otherwise a fixed baseline H.264 codec string).
 */
public class LiveViewPlayerCapabilities {

    public final boolean msePlayer;
    public final String clientCodecString;

    public LiveViewPlayerCapabilities(boolean msePlayer, String clientCodecString) {
        this.msePlayer = msePlayer;
        this.clientCodecString = clientCodecString;
    }

    @Override
    public String toString() {
        return "LiveViewPlayerCapabilities{mse=" + msePlayer + ", codec=" + clientCodecString + "}";
    }
}
