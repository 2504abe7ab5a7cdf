package com.albenex.pss.mediaserver.stream;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A stream that could not be opened fails every request.
 */
class BrokenMediaServerStreamTest {

    /** Each of the count ranges from firstIndex gets its error. */
    @Test
    void multiReadFailsEveryRangeFromFirstIndex() {
        List<Integer> failed = new ArrayList<>();
        new BrokenMediaServerStream(Runnable::run, "gone").multiRead(new long[4], new int[] {1, 1, 1, 1}, 2, 2,
                (i, data, isShort, error) -> {
                    assertEquals("gone", error);
                    failed.add(i);
                }, false, null);
        assertEquals(List.of(2, 3), failed);
    }
}
