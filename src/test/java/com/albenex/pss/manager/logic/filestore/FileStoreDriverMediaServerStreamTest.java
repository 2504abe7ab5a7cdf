package com.albenex.pss.manager.logic.filestore;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Media reads of a file store file.
 */
class FileStoreDriverMediaServerStreamTest {

    /** A multi-read reads the count ranges from firstIndex, each with its index. */
    @Test
    void multiReadReadsCountRangesFromFirstIndex() {
        byte[] file = {10, 11, 12, 13, 14, 15};
        FileStoreDriverMediaServerStream.RangeReader reader = new FileStoreDriverMediaServerStream.RangeReader() {
            @Override
            public long getLength(String name) {
                return file.length;
            }

            @Override
            public InputStream read(String name, long offset, Long length) {
                return new ByteArrayInputStream(file, (int) offset, length.intValue());
            }
        };
        List<String> read = new ArrayList<>();
        new FileStoreDriverMediaServerStream(reader, "f", null, "k").multiRead(new long[] {0, 1, 2, 3}, new int[] {1, 1, 1, 1}, 2, 2,
                (i, data, isShort, error) -> read.add(i + ":" + data.get(0)), false, null);
        assertEquals(List.of("2:12", "3:13"), read);
    }
}
