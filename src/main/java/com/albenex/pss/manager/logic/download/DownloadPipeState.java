package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.VideoDownloadInfo;

/**
 * What a finished download pipe leaves behind: the bytes it wrote to the file space and what it
 * learnt about the file (digest, video information).
 */
public class DownloadPipeState {

    private final long bytesWrittenToStorage;
    private final VideoDownloadInfo videoInfo;

    public DownloadPipeState(long bytesWrittenToStorage, VideoDownloadInfo videoInfo) {
        this.bytesWrittenToStorage = bytesWrittenToStorage;
        this.videoInfo = videoInfo;
    }

    public long getBytesWrittenToStorage() {
        return bytesWrittenToStorage;
    }

    public VideoDownloadInfo getVideoInfo() {
        return videoInfo;
    }

    @Override
    public String toString() {
        return "DownloadPipeState{bytesWrittenToStorage=" + bytesWrittenToStorage + "}";
    }
}
