package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

/**
 * Where the recorded frames of one channel go. Each video or audio group begins with a start call
 * giving the stream metadata, the stream epoch and the timestamp of the group's first frame;
 * frame timestamps are in the stream's clock, relative to that epoch. The channel takes over the
 * frames and must call frameMeta.release() once it is done with each.
 */
public interface RecordingOutputChannel {

    void startVideo(RtspVideoStreamMetadata meta, Instant epoch, long timestamp);

    void videoFrame(RtspFrameMeta frameMeta, ByteBuf frame);

    void startAudio(RtspAudioStreamMetadata meta, Instant epoch, long timestamp);

    void audioFrame(RtspFrameMeta frameMeta, ByteBuf frame);

    /** Both the audio and the video of the channel have paused. */
    void noAudioOrVideo();

    /** No more frames will come for this recording; called once. */
    void endOfMedia();
}
