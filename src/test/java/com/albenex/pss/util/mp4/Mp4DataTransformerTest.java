package com.albenex.pss.util.mp4;

import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class Mp4DataTransformerTest {

    /** An empty 8-byte box (a bare header) is a box like any other, so the box after it is still transformed. */
    @Test
    void transformsTheBoxAfterAnEmptyBox() {
        byte[] data = {0, 0, 0, 8, 'f', 'r', 'e', 'e', 0, 0, 0, 12, 'a', 'b', 'c', 'd', 1, 2, 3, 4};
        Mp4DataTransformer transformer = new Mp4DataTransformer() {
            @Override
            protected Consumer<ByteBuffer> startBox(String cc) {
                return cc.equals("abcd") ? new RangeSplicer(1, new byte[] {9, 9}) : null;
            }
        };
        transformer.apply(ByteBuffer.wrap(data));
        assertArrayEquals(new byte[] {1, 9, 9, 4}, Arrays.copyOfRange(data, 16, 20));
    }
}
