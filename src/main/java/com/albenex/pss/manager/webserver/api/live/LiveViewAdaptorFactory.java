/*
 * Chooses the adaptor that shapes one live stream's frames for the browser player. The player
 * codec comes from the stream codec and the client's capabilities, and the switch maps each player
 * codec to one adaptor class. Video metadata is used whenever it is present.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

class LiveViewAdaptorFactory {
    private LiveViewAdaptorFactory() {
    }
    
    static LiveViewAdaptor getAdaptor(
        RtspVideoStreamMetadata video, 
        RtspAudioStreamMetadata audio,
        AvStreamMetadata streamMeta, 
        LiveViewPlayerCapabilities capabilities,
        LiveViewFlowControl.Timestamps baseTimestamps
    ) {
        // When video is null the audio codec is used, so a call with both arguments null throws
        // NullPointerException here.
        Codec targetCodec = (video == null) ? audio.codec : video.codec;
            
        var codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.fromCodec(
            targetCodec, capabilities);
        assert codec != null : "Unrecognised codec" + targetCodec;

        return switch (codec) {
        case MSE:
            // MSE is the only adaptor given the stream metadata and the caller's base timestamps.
            yield new LiveViewMseAdaptor(video, streamMeta, baseTimestamps);
        case H264:
            yield new LiveViewH264Adaptor(video);
        case AAC:
            yield new LiveViewAacAdaptor(audio);
        case JPEG:
            yield new LiveViewJpegAdaptor(video);
        case PCM_F32LE:
            yield new LiveViewPcmAdaptor(audio);
        };
    }
}
