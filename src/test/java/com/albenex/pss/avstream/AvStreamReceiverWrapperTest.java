package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import io.netty.buffer.ByteBuf;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The receiver wrapper's state machine: which frames may start a stream. */
class AvStreamReceiverWrapperTest {

    /** A cached I frame sent for new streams only starts a receiver that has had its metadata but no frame yet. */
    @Test
    void aNewStreamsOnlyIFrameStartsAStreamThatHasOnlyHadItsMetadata() {
        AvStreamReceiverWrapper w = new AvStreamReceiverWrapper(new AvStreamReceiver() {
            @Override public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) { }
            @Override public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) { }
            @Override public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) { }
            @Override public void streamStopped(String error) { }
        }, null);
        assertTrue(w.beforeSendMeta(true, false));
        w.sendStreamStarting(null, null, null);
        int flags = w.beforeSendVideoFrame(true, true);
        assertTrue((flags & AvStreamReceiverWrapper.SEND_FRAME) != 0 && (flags & AvStreamReceiverWrapper.SEND_SET_BASETIME) != 0);
    }
}
