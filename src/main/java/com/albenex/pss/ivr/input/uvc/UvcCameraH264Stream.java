/*
 * Parses H.264 payloads from ucam, each holding one or more NAL units with a 4-byte big-endian
 * length prefix. SPS and PPS units are held until both have arrived, then turned into stream
 * metadata; picture NALs before that are dropped. After that, each picture NAL, prefix included,
 * is output as a frame. Its timestamp is relative to the sample that completed the SPS/PPS pair. A
 * disconnect clears the metadata in the base class, so the cycle starts over.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;

import io.netty.buffer.ByteBuf;

import java.awt.Dimension;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

public class UvcCameraH264Stream extends BaseUvcAvStream {

    private static final Log LOG = Log.makeLog();
    
    /**
     * Parameter sets without their length prefix; each holds its own reference while waiting for
     * the other.
     */
    private ByteBuf sps;
    private ByteBuf pps;
    
    /**
     * Timestamp of the sample that completed the SPS/PPS pair; frame timestamps are offsets from
     * it.
     */
    private long baseTimestamp;

    public UvcCameraH264Stream(ScheduledExecutorService eventLoop, CodecManager codecManager,
            UvcCameraController controller) {
        super(eventLoop, codecManager, controller, "h264");
    }

    @Override
    protected boolean canSendEarlyMeta() {
        // Early metadata is sent only once SPS and PPS have produced it and the stream is online.
        return isStreamAvailable() && videoMeta != null;        
    }

    private void createVideoMeta() {
        final H264ExtraData extraData = H264ExtraData.fromByteBufNals(CollectionUtil.list(sps, pps));
        // On any failure here sps and pps stay held, so the next SPS or PPS that arrives retries.
        if (extraData == null) {
            LOG.warn("failed to decode extra data");
            return;
        }

        H264Sps decodedSps;
        try {
            decodedSps = extraData.decodeSps();
        } catch (IOException e) {
            LOG.error(e, "failed to decode h264 sps");
            return;
        }

        if (decodedSps == null) {
            LOG.info("h264 sps is null");
            return;
        }

        // The frame rate is fixed at 30; width and height come from the decoded SPS.
        videoMeta = new RtspVideoStreamMetadata(new VideoStreamMetadata(Codec.H264, new Dimension(decodedSps.frameWidth, decodedSps.frameHeight), 
                dar, 30.0d, extraData.toExtraData()), 1000, null);
        // releases ref counted datas
        sps.release();
        sps = null;
        pps.release();
        pps = null;

        outputMeta();
    }

    @Override
    public void receiveUvcSample(ByteBuf buf, long timestamp) {
        super.receiveUvcSample(buf, timestamp);

        // More than 4 bytes are needed for a length prefix plus the NAL header byte read below.
        while (buf.readableBytes() > 4) {
            final int nalLength = buf.getInt(buf.readerIndex());
            // A negative length, or one running past the buffer, ends parsing; the remaining bytes
            // are discarded when buf is released.
            if (nalLength < 0 || nalLength > buf.readableBytes() - 4) {
                break;
            }

            // The low five bits of the NAL header give the type: 0x67 gives 7 (SPS), 0x68 gives 8
            // (PPS) and 0x65 gives 5 (IDR picture).
            final int nalType = (buf.getByte(buf.readerIndex() + 4)) & 0x1f;
            final ByteBuf nal = buf.slice(buf.readerIndex(), nalLength + 4);

            switch (nalType) {
                case 7:
                    if (videoMeta == null) {
                        if (sps != null) {
                            sps.release();
                        }
                        // Retained because buf is released at the end of this call.
                        sps = nal.slice(4, nalLength).retain();   
                        if (pps != null) {

                            // ready for meta
                            createVideoMeta();
                            // Set even if createVideoMeta fails; a later retry sets it again.
                            baseTimestamp = timestamp;
                        }
                    }
                    break;
                case 8:
                    if (videoMeta == null) {

                        if (pps != null) { 
                            pps.release();
                        }
                        pps = nal.slice(4, nalLength).retain();
                        if (sps != null) {
                            // ready for meta
                            createVideoMeta();
                            baseTimestamp = timestamp;
                        }
                    }
                    break;
                case 5:
                    // iframe
                    if (videoMeta != null) {
                        // The retain keeps the slice valid after buf.release() below, and
                        // nal::release lets the frame's consumer drop it. For example, a base of
                        // 1,000,000 and a sample at 1,033,000 give an offset of 33,000.
                        outputVideoFrame(new RtspFrameMeta(true, timestamp - baseTimestamp, nal::release), nal.retain(), false);
                    }
                    break;
                default:
                    // pframe
                    if (videoMeta != null) {
                        outputVideoFrame(new RtspFrameMeta(false, timestamp - baseTimestamp, nal::release), nal.retain(), false);
                    }
                    break;
            }


            buf.skipBytes(nalLength + 4);
        }

        // Drops the reference taken by UcamMessageDecoder.
        buf.release();
    }

}
