package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.stream.BrokenMediaServerStream;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A still image file played as a one-frame video.
 */
class StillImageFileVideoSourceTest {

    /** A still image has no stored segments to pass through: it gives no periods and no error. */
    @Test
    void hasNoPassthroughPeriodsAndNoError() {
        List<Object> answer = new ArrayList<>();
        new JpegFileVideoSource(new BrokenMediaServerStream(Runnable::run, "unused"), null)
                .readPassthroughManifestPeriods((periods, error) -> {
                    answer.add(periods);
                    answer.add(error);
                }, null);
        assertEquals(java.util.Arrays.asList(null, null), answer);
    }
}
