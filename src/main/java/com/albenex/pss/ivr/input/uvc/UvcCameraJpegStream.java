/*
 * Forwards each ucam JPEG payload as one key frame. Metadata is read from the first image after
 * startup or a disconnect, and timestamps are relative to that image.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;

import io.netty.buffer.ByteBuf;

import java.util.concurrent.ScheduledExecutorService;

public class UvcCameraJpegStream extends BaseUvcAvStream {

    private long baseTimestamp;
    
    public UvcCameraJpegStream(ScheduledExecutorService eventLoop, CodecManager codecManager,
            UvcCameraController controller) {
        super(eventLoop, codecManager, controller, "jpeg");

    }

    @Override
    protected boolean canSendEarlyMeta() {
        return isStreamAvailable() && videoMeta != null;
    }

    @Override
    public void receiveUvcSample(ByteBuf buf, long timestamp) {
        super.receiveUvcSample(buf, timestamp);

        if (videoMeta == null) {
            baseTimestamp = timestamp;
            // Metadata and the timestamp base both come from the first image, which is then output
            // with offset 0.
            videoMeta = new RtspVideoStreamMetadata(StaticImageWithMetadata.getMetadataForJpeg(buf, dar), 1000, null);
        } 
        
        timestamp -= baseTimestamp;
        // buf is passed on without an extra retain, so the buf::release callback drops the single
        // reference taken by the decoder.
        outputVideoFrame(new RtspFrameMeta(true, timestamp, buf::release), buf, false);
        
    }
}
