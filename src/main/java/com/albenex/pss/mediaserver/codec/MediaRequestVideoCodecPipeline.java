package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.nio.ByteBuffer;

/**
 * Transcodes a media request's video frames with a {@link VideoCodecPipeline} whose output goes
 * to the request. A frame's written listener is called once the pipeline has taken the frame.
 */
public class MediaRequestVideoCodecPipeline implements IVideoCodecPipeline {

    private final VideoCodecPipeline pipeline;

    /**
     * @param singleFrameOnly - only one frame is wanted (e.g. a thumbnail)
     * @param longRequest - the request is long (its codec context is not kept for reuse)
     * @param noRecycle - no recycled codec contexts may be used
     */
    public MediaRequestVideoCodecPipeline(CodecPipelineListener request, CodecManager codecManager, VideoStreamMetadata videoMetadata,
            VideoCodecValues values, boolean singleFrameOnly, boolean longRequest, boolean noRecycle) {
        pipeline = new VideoCodecPipeline(request, codecManager, values, singleFrameOnly, !longRequest, noRecycle);
        pipeline.setupEncoder();
        pipeline.selectDecodePath(pipeline.createDecodePath(videoMetadata));
    }

    @Override
    public void processVideoFrame(double frameDisplayTime, ByteBuffer frame, int syncFlags, FilterFrameInfo ffi,
            DataWrittenListener onWritten) {
        pipeline.processFrame(frameDisplayTime, frame, (syncFlags & 0x20) != 0, ffi,
                onWritten == null ? null : onWritten::dataWritten);
    }

    @Override
    public void inputFinished(boolean needEncoderMeta) {
        if (needEncoderMeta && pipeline.getFramesInCodec() == 0 && pipeline.getEncoderMeta() == null) {
            // no frame was encoded (e.g. a DASH init segment): the configuration is wanted all the same
            pipeline.makeEncoderMeta();
        }
        pipeline.inputFinished();
    }

    @Override
    public int getFramesInCodec() {
        return pipeline.getFramesInCodec();
    }

    @Override
    public ByteBuffer getEncoderMeta() {
        return pipeline.getEncoderMeta();
    }

    @Override
    public void dispose() {
        pipeline.dispose();
    }
}
