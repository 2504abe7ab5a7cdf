/*
 * Builds a live-view MSE adaptor directly, with no running service, and inspects the frame info it
 * reports.
 */
package com.albenex.pss.manager.webserver.api.live;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The fragmented MP4 adaptor of the live view.
 */
class LiveViewMseAdaptorTest {

    @Test
    void anAudioOnlyAdaptorGivesFrameInfoWithoutAVideoCodec() {
        // Both leading arguments are null and both timestamps zero, yet the info must still name
        // the MSE codec while carrying no MIME codec.
        LiveViewPlayerFrameInfoAdto info = new LiveViewMseAdaptor(null, null, new LiveViewFlowControl.Timestamps(0L, 0L)).getFrameInfo();
        assertEquals(LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.MSE, info.codec);
        assertNull(info.mimeCodec);
    }
}
