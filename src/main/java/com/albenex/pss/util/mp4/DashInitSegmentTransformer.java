package com.albenex.pss.util.mp4;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

public class DashInitSegmentTransformer extends Mp4DataTransformer {

    SimpleTransformMatrix videoTransform;

    //@formatter:off
    //   unsigned int(8) version 1
    //   bit(24) flags 3
    //   if (version==1) {
    //      unsigned int(64)  creation_time;
    //      unsigned int(64)  modification_time;
    //      unsigned int(32)  track_ID;
    //      const unsigned int(32)  reserved = 0;
    //      unsigned int(64)  duration;
    //   } else { // version==0
    //      unsigned int(32)  creation_time;
    //      unsigned int(32)  modification_time;
    //      unsigned int(32)  track_ID;
    //      const unsigned int(32)  reserved = 0;
    //      unsigned int(32)  duration;
    //   }
    //   const unsigned int(32)[2]  reserved = 0;
    //   template int(16) layer = 0;
    //   template int(16) alternate_group = 0;
    //   template int(16) volume = {if track_is_audio 0x0100 else 0};
    //   const unsigned int(16)  reserved = 0;
    //   template int(32)[9]  matrix= { 0x00010000,0,0,0,0x00010000,0,0,0,0x40000000 }; // unity matrix
    //   unsigned int(32) width;
    //   unsigned int(32) height;
    //@formatter:on
    private static final int V0_MATRIX_OFFSET = 4 + 4 + 4 + 4 + 4 + 4 + 8 + 2 + 2 + 2 + 2; //RangeSplicer starts from position
    /**
     * Same layout as above with the 64-bit time and duration fields of version 1.
     */
    private static final int V1_MATRIX_OFFSET = 4 + 8 + 8 + 4 + 4 + 8 + 8 + 2 + 2 + 2 + 2; //RangeSplicer starts from position
    private static final int MATRIX_SIZE = 4 * 9;

    public DashInitSegmentTransformer(SimpleTransformMatrix videoTransform) {
        this.videoTransform = videoTransform;
    }

    @Override
    protected Consumer<ByteBuffer> startBox(String cc) {
    	return switch(cc) {
	    	// Only the path down to tkhd is opened; every other box passes through untouched.
	    	case "moov", "trak" -> OPEN_CONTAINER;
	    	case "tkhd" -> spliceTrackHeader();
	    	default -> null;
    	};
    }

    private Consumer<ByteBuffer> spliceTrackHeader() {
        return new Consumer<>() {
           Mp4DataTransformer.RangeSplicer processor;

            @Override
            public void accept(ByteBuffer buffer) {
                // The version is read once, from the first payload byte of the first chunk,
                // because later chunks start mid-box.
                if (processor == null) {
                    int version = buffer.get(buffer.position());
                    if (version == 1) {
                        processor = new RangeSplicer(V1_MATRIX_OFFSET, mkMatrixBytes());
                    } else {
                        processor = new RangeSplicer(V0_MATRIX_OFFSET, mkMatrixBytes());
                    }
                }
                processor.accept(buffer);
            }
        };
    }

    private byte[] mkMatrixBytes() {
        var data = new byte[MATRIX_SIZE];
        // The matrix is written into the 36-byte array and then spliced over the original matrix
        // bytes.
        videoTransform.toMp4Matrix().getContent(ByteBuffer.wrap(data));
        return data;
    }
}
