/*
 * Walks an MP4 byte stream that may arrive in chunks of any size, parsing each box header byte by
 * byte and asking the subclass's startBox what to do with the box's four-character code. Returning
 * OPEN_CONTAINER descends into the box's children, a consumer receives the body slices to read or
 * overwrite in place, and null skips the body. Parse state lives in the fields, so a box may span
 * many apply calls, and a stack of Containers tracks how many bytes each open parent still holds.
 * A malformed header is logged and the rest of the input is passed over. apply returns the same
 * buffer with its position unchanged.
 */
package com.albenex.pss.util.mp4;

import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Mp4DataTransformer implements Function<ByteBuffer, ByteBuffer> {

    private Log LOG = Log.makeLog();

	/**
	 * remaining counts the parent's body bytes not yet claimed by a child box.
	 */
	protected static class Container {
	    public final String cc;
	    public int remaining;
	
	    private Container(String cc, int remaining) {
	        this.cc = cc;
	        this.remaining = remaining;
	    }
	}

	/**
	 * Compared by identity only; it is never stored as boxProcessor, so its accept is not called.
	 */
	protected static final Consumer<ByteBuffer> OPEN_CONTAINER = buffer -> {};
	/**
	 * Bytes consumed of the current box, header included; boxHdrLen is 8 normally, 16 with a
	 * 64-bit size, or 0 for trailing bytes skipped by endOfBox.
	 */
	private int boxPos = 0;
	private int boxHdrLen = 8;
	private long boxLen;
	private final byte[] cc = new byte[4];
	private Consumer<ByteBuffer> boxProcessor;
	
	protected final Stack<Container> outerContainers = new Stack<>();
	protected Container container;

	@Override
	public ByteBuffer apply(ByteBuffer buffer) {
	    // A local cursor is used so the caller's buffer position is left as it was.
	    int pos = buffer.position();
	    int limit = buffer.limit();
	    while (pos < limit) {
	        if (boxPos < boxHdrLen) {
	            if (boxPos < 4) {
	                if (boxPos == 0) boxLen = 0;
	                // Big-endian 32-bit size: bytes 00 00 01 20 give 0x120 = 288.
	                boxLen |= ((long)(buffer.get(pos) & 0xFF)) << 24 - boxPos * 8;
	            }
	            else if (boxPos < 8) {
	                cc[boxPos - 4] = buffer.get(pos);
	                // A size of 1 means a 64-bit size follows the type; if the parent has under 16
	                // bytes left, boxLen stays 1 and the fit check below reports it.
	                if (boxPos == 7 && boxLen == 1) {
	                    if (container == null || container.remaining >= 16) {
	                        boxLen = 0;
	                        boxHdrLen = 16;
	                    }
	                }
	            }
	            else {
	                boxLen |= (buffer.get(pos) & 0xFFL) << 56 - (boxPos - 8) * 8;
	            }
	            pos += 1;
	            if (++boxPos == boxHdrLen) {
	                String ccCode = new String(cc, StandardCharsets.ISO_8859_1);
	                // A size of 0 fails the second check, since it is smaller than the header.
	                if (container != null && (boxLen == 1 || boxLen > container.remaining)) {
	                    parseError("Box " + ccCode + " len " + boxLen + " does not fit inside " + container.cc + "[" + container.remaining + "]");
	                }
	                else if (boxLen < boxPos) {
	                    parseError("Box " + ccCode + " len " + boxLen + " is less than box header " + boxPos);
	                }
	                else if (boxLen > Integer.MAX_VALUE) {
	                    parseError("Box " + ccCode + " len " + boxLen + " is too big to parse");
	                }
	                else {
	                    // Charged before descending, so the parent's count already excludes the
	                    // whole child.
	                    if (container != null) container.remaining -= boxLen;
	                    Consumer<ByteBuffer> processor = startBox(ccCode);
	                    if (processor == OPEN_CONTAINER) {
	                    	if (container != null) outerContainers.push(container);
	                        // The new container's body is the box length minus its header.
	                        container = new Container(ccCode, (int) boxLen - boxPos);
	                        startBoxParse();
	                    }
	                    else {
	                        boxProcessor = processor;
	                    }
	                }
	            }
	        }
	        else {
	            // For a 100-byte box at boxPos 8 with 30 bytes left in the chunk, skip is 30 and
	            // boxPos becomes 38.
	            int skip = Math.min((int) boxLen - boxPos, limit - pos);
	            if (boxProcessor != null) {
	                // The slice starts at index 0 and covers only this box's bytes, so the
	                // processor cannot move the outer cursor, yet its writes land in the caller's
	                // data.
	                var process = buffer.duplicate();
	                process.position(pos);
	                process.limit(pos + skip);
	                boxProcessor.accept(process.slice());
	            }
	            pos += skip;
	            boxPos += skip;
	            if (boxPos >= boxLen) {
	                endOfBox();
	            }
	        }
	    }
	    return buffer;
	}

	private void endOfBox() {
	    boxProcessor = null;
	
	    // Several levels can close at once when a box ends the last child of nested containers.
	    while (container != null && container.remaining ==  0) {
	        container = outerContainers.isEmpty() ? null : outerContainers.pop();
	    }
	    // One to eight leftover bytes cannot hold a header, so they are skipped as a headerless
	    // body and the container is popped now, because its remaining count is not reduced for
	    // them.
	    if (container != null && container.remaining <= 8) {
	        boxPos = 0;
	        boxHdrLen = 0;
	        boxLen = container.remaining;
	        container = outerContainers.isEmpty() ? null : outerContainers.pop();
	    }
	    else {
	        startBoxParse();
	    }
	}

	private void startBoxParse() {
	    boxPos = 0;
	    boxHdrLen = 8;
	}
	
	/**
	 * With no processor and a huge boxLen, later input is treated as one unprocessed body and
	 * skipped.
	 */
	protected void parseError(String error) {
		LOG.info("Error transforming box: %s", error);
	    boxProcessor = null;
	    boxLen = Integer.MAX_VALUE;
	}
	
	protected abstract Consumer<ByteBuffer> startBox(String cc);

    /**
     * Overwrites body bytes from offset start for substitute.length bytes, counting offsets across
     * calls: with start 44, 36 bytes and chunks of 40 then 100, the first call skips 40, and the
     * second skips 4 and writes 36 bytes at slice indices 4 to 39.
     */
    public static class RangeSplicer implements Consumer<ByteBuffer> {
        private final int start;
        private final byte[] substitute;
        private int pos;

        public RangeSplicer(int start, byte[] substitute) {
            this.start = start;
            this.substitute = substitute;
        }

        @Override
        public void accept(ByteBuffer buffer) {
            if (pos < start) {
                int skip = Math.min(buffer.remaining(), start - pos);
                pos += skip;
                buffer.position(buffer.position() + skip);
            }
            if (buffer.hasRemaining() && pos >= start && pos < start + substitute.length) {
                int dataOffset = pos - start;
                int dataCount = Math.min(buffer.remaining(), substitute.length - dataOffset);
                buffer.put(substitute, dataOffset, dataCount);
                pos += dataCount;
            }
        }
    }

}
