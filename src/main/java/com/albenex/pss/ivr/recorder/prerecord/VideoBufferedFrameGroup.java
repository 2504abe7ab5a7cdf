package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

/**
 * Marks a buffered video frame as part of a group of video frames that share one stream
 * metadata and epoch. The group's clock is the video clock rate.
 */
class VideoBufferedFrameGroup extends BufferedFrameGroup {

    final RtspVideoStreamMetadata meta;

    public VideoBufferedFrameGroup(RtspVideoStreamMetadata meta, int channelIndex) {
        super(true, meta.clock, channelIndex);
        this.meta = meta;
    }
}
